/*
 * An event from api/events/my/{eventId}: its id and name.
 */
package com.selleria.worktracker.io.retrofit.data

import com.google.gson.annotations.SerializedName

data class EventResponse(
    @SerializedName("id") val id: Long,
    @SerializedName("name") val name: String
)
