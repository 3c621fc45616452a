/*
 * Room database over the FilledTimesheet and Timesheet tables, built once in AppModule; changing
 * an entity needs a higher version and a migration.
 */
package com.selleria.worktracker.io.db.room

import androidx.room.Database
import androidx.room.RoomDatabase
import com.selleria.worktracker.io.db.data.FilledTimesheet
import com.selleria.worktracker.io.db.data.Timesheet

@Database(entities = [FilledTimesheet::class, Timesheet::class], version = 1, exportSchema = false)
abstract class RoomDB : RoomDatabase() {
    abstract fun filledTimesheetDao(): FilledTimesheetDao
    abstract fun timesheetDao(): TimesheetDao
}
