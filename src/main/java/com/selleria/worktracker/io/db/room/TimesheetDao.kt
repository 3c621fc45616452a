/*
 * Room access to timesheets: a Flowable of the row with a given id, which emits nothing while no
 * such row exists, and an insert that replaces an existing row.
 */
package com.selleria.worktracker.io.db.room

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.selleria.worktracker.io.db.data.Timesheet
import io.reactivex.Flowable

@Dao
interface TimesheetDao {
    @Query("SELECT * FROM Timesheet WHERE id = :id")
    fun getTimesheetById(id: Long): Flowable<Timesheet>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertTimesheet(timesheet: Timesheet)
}
