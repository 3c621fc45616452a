/*
 * Gets an access token with the password grant and saves it in AuthPrefs. createSingle builds the
 * token request from Params, adding fixed scopes and the client id and secret from ApiClientConst.
 * storeData receives the parsed TokenResponse.
 */
package com.selleria.worktracker.io.interactor

import com.selleria.worktracker.io.db.prefs.AuthPrefs
import com.selleria.worktracker.io.retrofit.Api
import com.selleria.worktracker.io.retrofit.ApiClientConst
import com.selleria.worktracker.io.retrofit.data.NetworkResult
import com.selleria.worktracker.io.retrofit.data.TokenResponse
import io.reactivex.Single
import retrofit2.Response

class LoginInteractor(
    private val api: Api,
    private val authPrefs: AuthPrefs
) : NetworkInteractor<TokenResponse, LoginInteractor.Params>() {

    /**
     * login may be null; its entity is then sent as null, otherwise the chosen MultiLoginData's
     * entity goes with the credentials.
     */
    data class Params(val username: String, val password: String, val login: NetworkResult.MultiLoginData?)

    /**
     * All requested scopes travel as one space-separated string, so adding a scope means extending
     * this literal.
     */
    override fun createSingle(params: Params): Single<Response<TokenResponse>> =
        api.accessToken(
            grant_type = "password",
            scope = "notifications tm_timesheets_fill_self tm_employee_availability_self co_compliances_self_read",
            client_id = ApiClientConst.VALUE_OF_CLIENT_ID,
            client_secret = ApiClientConst.VALUE_OF_CLIENT_SECRET,
            username = params.username,
            password = params.password,
            entity = params.login?.entity
        )

    override fun storeData(data: TokenResponse) {
        authPrefs.setAccessToken(data)
    }
}
