/*
 * Room table of timesheets keyed by id; the DAO replaces rows on conflict.
 */
package com.selleria.worktracker.io.db.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class Timesheet(
    @PrimaryKey val id: Long,
    val filled: Boolean = false,
    val totalTime: Int = 0
)
