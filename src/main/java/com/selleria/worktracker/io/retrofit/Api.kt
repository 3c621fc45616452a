/*
 * Retrofit description of the server endpoints. Each method returns a Single of the raw Response,
 * so HTTP errors arrive as responses and the interactors read the status and error body
 * themselves; only transport or conversion errors fail the Single. The instance comes from
 * AppModule, whose client adds the user agent and the bearer token.
 */
package com.selleria.worktracker.io.retrofit

import com.selleria.worktracker.fcm.data.NotificationJson
import com.selleria.worktracker.io.db.data.FilledTimesheet
import com.selleria.worktracker.io.retrofit.data.AttachmentResponse
import com.selleria.worktracker.io.retrofit.data.ComplianceResponse
import com.selleria.worktracker.io.retrofit.data.EventResponse
import com.selleria.worktracker.io.retrofit.data.OrgSubLocationResponse
import com.selleria.worktracker.io.retrofit.data.ProfileData
import com.selleria.worktracker.io.retrofit.data.TokenResponse
import io.reactivex.Single
import okhttp3.MultipartBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The company's API; every call carries the app's user agent and, once signed in, the access token.
 */
interface Api {

    /**
     * Password sign-in posted as a form; entity is sent only when it is not null, because Retrofit
     * skips null fields.
     */
    @FormUrlEncoded
    @POST("oauth/token")
    fun accessToken(
        @Field("grant_type") grant_type: String,
        @Field("scope") scope: String,
        @Field("client_id") client_id: String,
        @Field("client_secret") client_secret: String,
        @Field("username") username: String,
        @Field("password") password: String,
        @Field("entity") entity: String?
    ): Single<Response<TokenResponse>>

    /**
     * A non-null fcmToken registers that push token for the signed-in user.
     */
    @GET("api/me")
    fun me(@Query("fcm_token") fcmToken: String?): Single<Response<ProfileData>>

    @GET("api/employee/favourites")
    fun employeeFavourites(): Single<Response<List<OrgSubLocationResponse>>>

    /**
     * Path values are turned into text and URL-encoded into their segments; for example, 1, 10 and
     * 999 give api/organizations/1/locations/10/sub-locations/999.
     */
    @GET("api/organizations/{organizationId}/locations/{orgLocationId}/sub-locations/{subLocationId}")
    fun subLocation(
        @Path("organizationId") organizationId: Long,
        @Path("orgLocationId") orgLocationId: Long,
        @Path("subLocationId") subLocationId: Long
    ): Single<Response<OrgSubLocationResponse>>

    /**
     * The timesheet id goes into the path, and Gson serializes the whole FilledTimesheet as the
     * body.
     */
    @POST("api/timesheets/{timesheetId}/fill")
    fun fillTimesheet(
        @Path("timesheetId") timesheetId: Long,
        @Body filledTimesheet: FilledTimesheet
    ): Single<Response<Unit>>

    /**
     * A null lastId drops last_id from the query.
     */
    @GET("api/notifications")
    fun notifications(@Query("last_id") lastId: Long?): Single<Response<List<NotificationJson>>>

    @POST("api/notifications/{notificationId}/received")
    fun notificationReceived(@Path("notificationId") notificationId: Long): Single<Response<Unit>>

    @GET("api/events/my/{eventId}")
    fun eventMy(@Path("eventId") eventId: Long): Single<Response<EventResponse>>

    @GET("api/compliances")
    fun compliances(): Single<Response<List<ComplianceResponse>>>

    /**
     * Multipart upload; the caller builds the part, including its form name and file name.
     */
    @Multipart
    @POST("api/compliances/{complianceId}/requirements/{requirementId}/attachments")
    fun sendComplianceAttachment(
        @Path("complianceId") complianceId: Long,
        @Path("requirementId") requirementId: Long,
        @Part file: MultipartBody.Part
    ): Single<Response<AttachmentResponse>>
}
