package com.selleria.worktracker.io.retrofit.data

import com.google.gson.annotations.SerializedName

/**
 * size is the byte count the server received.
 */
data class AttachmentResponse(
    @SerializedName("size") val size: Long?
)
