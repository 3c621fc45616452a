package com.selleria.worktracker.io.interactor

import com.selleria.worktracker.io.retrofit.data.NetworkResult
import io.reactivex.Completable
import io.reactivex.Single
import retrofit2.Response

/**
 * One API call: single runs createSingle, stores a successful body through storeData and answers
 * NetworkResult. A failed response carries the server's error body in NetworkError, and the
 * refreshes that body asks for run before the result is handed on; a thrown error answers
 * NetworkResult(throwable).
 */
abstract class NetworkInteractor<T, P> {

    abstract fun createSingle(params: P): Single<Response<T>>

    open fun storeData(data: T) {}

    fun single(params: P): Single<NetworkResult<T>> =
        createSingle(params)
            .map { response ->
                val body = response.body()
                if (response.isSuccessful && body != null) storeData(body)
                val result = if (response.isSuccessful) NetworkResult(response) else NetworkResult(
                    data = null,
                    code = response.code(),
                    error = NetworkResult.NetworkError(response.errorBody()?.string()),
                    hasMoreResults = false
                )
                result.requestPathSegments = response.raw().request.url.pathSegments
                result
            }
            .flatMap { result ->
                val refreshes = result.error?.errorData?.requestsToRefresh.orEmpty().map { it.refresh() }
                Completable.merge(refreshes).onErrorComplete().toSingleDefault(result)
            }
            .onErrorReturn { NetworkResult(it) }
}
