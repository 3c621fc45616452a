/*
 * Background job that sends a push token to the server through the profile fetch, and records in
 * FcmPrefs once the server has accepted it. create builds the one-time request that carries the
 * token. WorkManager later runs doWork on a worker thread, where the fetch is awaited with
 * blockingGet.
 */
package com.selleria.worktracker.fcm

import android.content.Context
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.selleria.worktracker.io.db.prefs.FcmPrefs
import com.selleria.worktracker.io.interactor.FetchProfileInteractor
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * Registers a push token on the server through the profile fetch, then marks it registered.
 */
class FcmTokenRegistrationWorker(context: Context, params: WorkerParameters) : Worker(context, params), KoinComponent {

    private val fetchProfileInteractor: FetchProfileInteractor by inject()
    private val fcmPrefs: FcmPrefs by inject()

    override fun doWork(): Result {
        val token = inputData.getString(KEY_TOKEN)
        if (!fetchProfileInteractor.single(FetchProfileInteractor.Params(token)).blockingGet().isSuccessful) {
            // A result that does not report success makes WorkManager schedule the job again with
            // backoff, so the registered flag stays false until the server accepts the token.
            return Result.retry()
        }
        fcmPrefs.setRegisteredOnServer(true)
        return Result.success()
    }

    companion object {
        private const val KEY_TOKEN = "token"

        fun create(token: String): OneTimeWorkRequest =
            OneTimeWorkRequest.Builder(FcmTokenRegistrationWorker::class.java)
                .setInputData(Data.Builder().putString(KEY_TOKEN, token).build())
                .build()
    }
}
