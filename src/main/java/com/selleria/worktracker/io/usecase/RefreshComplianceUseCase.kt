/*
 * Fetches the compliance list and logs each status without storing it. invoke lets coroutine code
 * call it: the blocking wait on single runs on the IO dispatcher instead of the caller's thread,
 * and the NetworkResult is returned.
 */
package com.selleria.worktracker.io.usecase

import com.selleria.worktracker.io.interactor.NetworkInteractor
import com.selleria.worktracker.io.retrofit.Api
import com.selleria.worktracker.io.retrofit.data.ComplianceResponse
import io.reactivex.Single
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Response
import timber.log.Timber

/**
 * Fetches the employee's compliances again.
 */
class RefreshComplianceUseCase(
    private val api: Api
) : NetworkInteractor<List<ComplianceResponse>, Unit>() {

    override fun createSingle(params: Unit): Single<Response<List<ComplianceResponse>>> = api.compliances()

    override fun storeData(data: List<ComplianceResponse>) {
        Timber.d("COMPLIANCES ${data.map { it.status }}")
    }

    suspend operator fun invoke() = withContext(Dispatchers.IO) { single(Unit).blockingGet() }
}
