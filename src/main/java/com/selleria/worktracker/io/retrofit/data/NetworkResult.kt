/*
 * Wraps the outcome of a Retrofit call (body, HTTP status, error and a more-results flag) in one
 * value, built either from a Response or from a thrown exception. The status checks hand the code
 * to ApiUtils. NetworkError rewrites its message when it is created: failed host lookups get a
 * fixed offline text, and other messages go to NetworkResultFactory, whose ErrorData message
 * replaces the raw one. The Json classes mirror the server's snake_case error body for Gson, and
 * the RequestToRefresh types name what should be reloaded.
 */
package com.selleria.worktracker.io.retrofit.data

import android.os.Parcelable
import com.google.gson.JsonSyntaxException
import com.google.gson.annotations.SerializedName
import com.selleria.worktracker.fcm.analytics.AnalyticsEvents
import com.selleria.worktracker.io.retrofit.ApiUtils
import com.selleria.worktracker.io.retrofit.RefreshRequest
import com.selleria.worktracker.io.retrofit.data.factory.NetworkResultFactory
import kotlinx.parcelize.Parcelize
import retrofit2.Response

class NetworkResult<out T>(
    val data: T?,
    val code: Int,
    val error: NetworkError?,
    val hasMoreResults: Boolean
) {

    /**
     * Not set by any constructor, so it stays null unless a caller assigns it after building the
     * result.
     */
    var requestPathSegments: List<String>? = null

    constructor(response: Response<T>) : this(
        data = response.body(),
        code = response.code(),
        error = null,
        hasMoreResults = response.raw().header("X-Has-More-Results")?.equals("1") ?: false
    )

    /**
     * The error path has no HTTP response, so code is 0 and the throwable's message becomes the
     * raw text that NetworkError parses.
     */
    constructor(throwable: Throwable) : this(
        data = null,
        code = 0,
        error = NetworkError(
            errorMessage = throwable.message
        ),
        hasMoreResults = false
    )

    val isSuccessful: Boolean
        get() = ApiUtils.isCodeOk(code)

    val isUnauthorized: Boolean
        get() = ApiUtils.isUnauthorized(code)

    val isBadRequest: Boolean
        get() = ApiUtils.isBadRequest(code)

    data class NetworkError(
        var errorMessage: String?,
        var errorData: ErrorData? = null
    ) {

        // Turns the raw message into a readable one: a fixed text when offline,
        // otherwise the message parsed from the server's JSON error body.
        init {
            try {
                errorMessage = when {
                    errorMessage?.startsWith("Unable to resolve host") == true -> {
                        "There is currently no Internet connection available. Please try again later."
                    }
                    else -> {
                        // If the factory throws, the assignment to errorMessage never runs, so the
                        // raw message is kept and errorData stays null.
                        errorData = errorMessage?.let {
                            NetworkResultFactory.createNetworkResult(it)
                        }

                        // A parse that yields null errorData leaves errorMessage null, not the raw
                        // text.
                        if (!errorMessage.isNullOrBlank()) {
                            errorData?.message
                        } else null
                    }
                }
            } catch (e: JsonSyntaxException) { /*ignored*/
            } catch (e: Exception) {
                AnalyticsEvents.logException(e)
            }
        }
    }

    data class ErrorData(
        val result: String,
        val message: String,
        val loginsAvailable: List<MultiLoginData>?,
        val displayDeletePopup: Boolean,
        val requestsToRefresh: List<RefreshRequest>
    )

    @Parcelize
    data class MultiLoginData(
        val entity: String,
        val companyId: Long,
        val companyName: String,
        val companyLogoUrl: String?,
        val forename: String,
        val surname: String,
        val email: String,
        val title: String
    ) : Parcelable

    /**
     * The fields are nullable where the server may leave a key out of the error body.
     */
    data class NetworkResultJson(
        @SerializedName("result") val result: String,
        @SerializedName("message") val message: String,
        @SerializedName("logins_available") val loginsAvailable: List<MultiLoginDataJson>?,
        @SerializedName("display_delete_popup") val displayDeletePopup: Boolean?,
        @SerializedName("refresh_required") val refreshRequired: RefreshRequired?
    )

    data class RefreshRequired(
        val me: Boolean? = null,
        @SerializedName("employee_favourites") val employeeFavourites: Boolean? = null,
        val timesheet: Long? = null
    )

    data class MultiLoginDataJson(
        @SerializedName("entity") val entity: String,
        @SerializedName("company_id") val companyId: Long,
        @SerializedName("company_name") val companyName: String,
        @SerializedName("company_logo_url") val companyLogoUrl: String?,
        @SerializedName("forename") val forename: String,
        @SerializedName("surname") val surname: String,
        @SerializedName("email") val email: String,
        @SerializedName("title") val title: String
    )

    /**
     * These refresh targets need no argument, unlike TimesheetRequest, which carries an id.
     */
    enum class RequestNoParam : RequestToRefresh {
        Me, EmployeeFavourites
    }

    data class TimesheetRequest(
        val id: Long
    ) : RequestToRefresh

    /**
     * This interface has no members; it only groups the refresh request types.
     */
    interface RequestToRefresh
}
