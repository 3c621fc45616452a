package com.selleria.worktracker.fcm.data

import com.google.gson.annotations.SerializedName

/**
 * A push message's data map, and one entry of the notification list.
 */
data class NotificationJson(
    @SerializedName("notification_id") val notificationId: Long,
    @SerializedName("act") val act: String?,
    @SerializedName("tm_event_id") val tmEventId: Long?,
    @SerializedName("page_id") val pageId: Long?,
    @SerializedName("url") val url: String?,
    @SerializedName("requirement_id") val requirementId: Long?
)
