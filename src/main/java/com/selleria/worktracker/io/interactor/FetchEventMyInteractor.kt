/*
 * Network call that fetches one event by id through api.eventMy. single in NetworkInteractor wraps
 * the response, and a successful body is only logged, not stored.
 */
package com.selleria.worktracker.io.interactor

import com.selleria.worktracker.io.retrofit.Api
import com.selleria.worktracker.io.retrofit.data.EventResponse
import io.reactivex.Single
import retrofit2.Response
import timber.log.Timber

/**
 * Fetches one of the employee's events by its id.
 */
class FetchEventMyInteractor(
    private val api: Api
) : NetworkInteractor<EventResponse, FetchEventMyInteractor.Params>() {

    data class Params(val eventId: Long)

    override fun createSingle(params: Params): Single<Response<EventResponse>> = api.eventMy(params.eventId)

    override fun storeData(data: EventResponse) {
        Timber.d("EVENT_NAME ${data.name}")
    }
}
