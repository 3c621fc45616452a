/*
 * Turns a JSON error body into ErrorData. createNetworkResult parses it with Gson, then private
 * extension functions copy the fields, map each multi-login entry to MultiLoginData and turn
 * refresh flags into interactors taken from Koin.
 */
package com.selleria.worktracker.io.retrofit.data.factory

import com.google.gson.Gson
import com.selleria.worktracker.io.interactor.FetchProfileInteractor
import com.selleria.worktracker.io.retrofit.data.NetworkResult.ErrorData
import com.selleria.worktracker.io.retrofit.data.NetworkResult.MultiLoginData
import com.selleria.worktracker.io.retrofit.data.NetworkResult.MultiLoginDataJson
import com.selleria.worktracker.io.retrofit.data.NetworkResult.NetworkResultJson
import com.selleria.worktracker.io.usecase.FetchFavouritesInteractor
import org.koin.core.KoinComponent
import org.koin.core.get

object NetworkResultFactory : KoinComponent {

    fun createNetworkResult(errorMessage: String): ErrorData {
        val data = Gson().fromJson(errorMessage, NetworkResultJson::class.java)
        return data.createErrorData()
    }

    /**
     * A missing displayDeletePopup counts as false. Each refresh flag that is present adds its
     * interactor whatever its value, so me = false still adds FetchProfileInteractor; absent flags
     * add nothing, leaving requestsToRefresh possibly empty.
     */
    private fun NetworkResultJson.createErrorData(): ErrorData {
        return ErrorData(
            result = result,
            message = message,
            loginsAvailable = loginsAvailable?.map { it.createErrorData() },
            displayDeletePopup = displayDeletePopup == true,
            requestsToRefresh = listOfNotNull(
                refreshRequired?.me?.let { get<FetchProfileInteractor>() },
                refreshRequired?.employeeFavourites?.let { get<FetchFavouritesInteractor>() }
            )
        )
    }

    private fun MultiLoginDataJson.createErrorData(): MultiLoginData {
        return MultiLoginData(
            entity = entity,
            companyId = companyId,
            companyName = companyName,
            companyLogoUrl = companyLogoUrl,
            forename = forename,
            surname = surname,
            email = email,
            title = title
        )
    }

}
