/*
 * Fetches the employee's favourite sub-locations and logs their names without storing them. As a
 * RefreshRequest, it is one of the fetches a server error body can ask for. refresh runs single
 * with Unit and completes once that call ends, discarding the result.
 */
package com.selleria.worktracker.io.usecase

import com.selleria.worktracker.io.interactor.NetworkInteractor
import com.selleria.worktracker.io.retrofit.Api
import com.selleria.worktracker.io.retrofit.RefreshRequest
import com.selleria.worktracker.io.retrofit.data.OrgSubLocationResponse
import io.reactivex.Completable
import io.reactivex.Single
import retrofit2.Response
import timber.log.Timber

/**
 * Fetches the employee's favourite sub-locations.
 */
class FetchFavouritesInteractor(
    private val api: Api
) : NetworkInteractor<List<OrgSubLocationResponse>, Unit>(), RefreshRequest {

    override fun createSingle(params: Unit): Single<Response<List<OrgSubLocationResponse>>> =
        api.employeeFavourites()

    override fun storeData(data: List<OrgSubLocationResponse>) {
        Timber.d("FAVOURITES ${data.map { it.name }}")
    }

    override fun refresh(): Completable = single(Unit).ignoreElement()
}
