/*
 * Calls api/me, optionally with a push token, and saves the returned profile into AuthPrefs. As a
 * RefreshRequest, NetworkInteractor can run it when an error body lists it. refresh fetches
 * without a token and keeps only the effect of storing the profile.
 */
package com.selleria.worktracker.io.interactor

import com.selleria.worktracker.io.db.prefs.AuthPrefs
import com.selleria.worktracker.io.retrofit.Api
import com.selleria.worktracker.io.retrofit.RefreshRequest
import com.selleria.worktracker.io.retrofit.data.ProfileData
import io.reactivex.Completable
import io.reactivex.Single
import retrofit2.Response

/**
 * Fetches the signed-in user's profile into AuthPrefs; a push token in Params is registered with it.
 */
class FetchProfileInteractor(
    private val api: Api,
    private val authPrefs: AuthPrefs
) : NetworkInteractor<ProfileData, FetchProfileInteractor.Params>(), RefreshRequest {

    data class Params(val fcmToken: String?)

    override fun createSingle(params: Params): Single<Response<ProfileData>> = api.me(params.fcmToken)

    override fun storeData(data: ProfileData) {
        authPrefs.profileData = data
    }

    override fun refresh(): Completable = single(Params(null)).ignoreElement()
}
