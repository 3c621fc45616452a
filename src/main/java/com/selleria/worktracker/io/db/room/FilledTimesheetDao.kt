/*
 * Room access to filled timesheets. The query returns a Flowable with one employee's rows that are
 * not yet uploaded, and it emits again after each change to the table. Inserting an existing id
 * replaces that row.
 */
package com.selleria.worktracker.io.db.room

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.selleria.worktracker.io.db.data.FilledTimesheet
import io.reactivex.Flowable

@Dao
interface FilledTimesheetDao {
    @Query("SELECT * FROM FilledTimesheet WHERE employeeId = :employeeId AND uploaded = 0")
    fun getUnuploadedFilledTimesheets(employeeId: Long): Flowable<List<FilledTimesheet>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertFilledTimesheet(filledTimesheet: FilledTimesheet)
}
