package com.selleria.worktracker.io.interactor

import com.selleria.worktracker.io.retrofit.Api
import io.reactivex.Single
import retrofit2.Response

/**
 * Tells the server that a push notification reached the device.
 */
class SendNotificationReceivedInteractor(
    private val api: Api
) : NetworkInteractor<Unit, SendNotificationReceivedInteractor.Params>() {

    data class Params(val notificationId: Long)

    override fun createSingle(params: Params): Single<Response<Unit>> =
        api.notificationReceived(params.notificationId)
}
