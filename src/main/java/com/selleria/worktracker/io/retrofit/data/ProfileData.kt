/*
 * Profile from api/me, also stored as JSON in AuthPrefs; the names may be null.
 */
package com.selleria.worktracker.io.retrofit.data

import com.google.gson.annotations.SerializedName

data class ProfileData(
    @SerializedName("employee_id") val employeeId: Long,
    @SerializedName("forename") val forename: String?,
    @SerializedName("surname") val surname: String?
)
