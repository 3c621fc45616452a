/*
 * One compliance from api/compliances: its id, requirement id and status string.
 */
package com.selleria.worktracker.io.retrofit.data

import com.google.gson.annotations.SerializedName

data class ComplianceResponse(
    @SerializedName("id") val id: Long,
    @SerializedName("requirement_id") val requirementId: Long,
    @SerializedName("status") val status: String
)
