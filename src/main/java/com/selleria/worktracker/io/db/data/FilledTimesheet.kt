package com.selleria.worktracker.io.db.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName

/**
 * A timesheet the employee filled on the device, kept until the server has it. Times are epoch
 * seconds, totalTime is in minutes.
 */
@Entity
data class FilledTimesheet(
    @PrimaryKey @SerializedName("id") val id: Long,
    @SerializedName("timesheet_id") val timesheetId: Long,
    @SerializedName("employee_id") val employeeId: Long,
    @SerializedName("start_time") val startTime: Long,
    @SerializedName("end_time") val endTime: Long,
    @SerializedName("total_time") val totalTime: Long,
    val uploaded: Boolean = false,
    val errorMessage: String? = null
)
