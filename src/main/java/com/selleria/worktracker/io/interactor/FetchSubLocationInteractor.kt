/*
 * Fetches one sub-location over the API, addressed by organization, location and sub-location ids
 * together. createSingle builds the Retrofit call from Params, and storeData only logs the
 * returned name and keeps nothing.
 */
package com.selleria.worktracker.io.interactor

import com.selleria.worktracker.io.retrofit.Api
import com.selleria.worktracker.io.retrofit.data.OrgSubLocationResponse
import io.reactivex.Single
import retrofit2.Response
import timber.log.Timber

class FetchSubLocationInteractor(
    private val api: Api
) : NetworkInteractor<OrgSubLocationResponse, FetchSubLocationInteractor.Params>() {

    data class Params(val organizationId: Long, val orgLocationId: Long, val subLocationId: Long)

    override fun createSingle(params: Params): Single<Response<OrgSubLocationResponse>> =
        api.subLocation(params.organizationId, params.orgLocationId, params.subLocationId)

    override fun storeData(data: OrgSubLocationResponse) {
        Timber.d("SUB_LOCATION_NAME ${data.name}")
    }
}
