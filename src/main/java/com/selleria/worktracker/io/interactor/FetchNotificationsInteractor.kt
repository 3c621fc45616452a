/*
 * Network call for a page of notifications. Params.lastId goes to the last_id query, which
 * Retrofit leaves out of the URL when it is null. A successful list is only logged, with its size.
 */
package com.selleria.worktracker.io.interactor

import com.selleria.worktracker.fcm.data.NotificationJson
import com.selleria.worktracker.io.retrofit.Api
import io.reactivex.Single
import retrofit2.Response
import timber.log.Timber

/**
 * Fetches the notification list; a null lastId asks for the newest page.
 */
class FetchNotificationsInteractor(
    private val api: Api
) : NetworkInteractor<List<NotificationJson>, FetchNotificationsInteractor.Params>() {

    data class Params(val lastId: Long?)

    override fun createSingle(params: Params): Single<Response<List<NotificationJson>>> =
        api.notifications(params.lastId)

    override fun storeData(data: List<NotificationJson>) {
        Timber.d("NOTIFICATIONS ${data.size}")
    }
}
