/*
 * Tests UploadFilledTimesheetsInteractor.uploadAll against the Room database and the stub server.
 * Before each test the user signs in and the profile is fetched, which makes employee 101 the
 * current user. Rows are saved together with their parent Timesheet. The checks then cover the
 * returned counts and result kind, the rows still waiting with their server messages, and the
 * local and server timesheet state. The database is closed after every test.
 */
package com.selleria.worktracker

import com.selleria.worktracker.io.db.data.FilledTimesheet
import com.selleria.worktracker.io.db.data.Timesheet
import com.selleria.worktracker.io.db.room.RoomDB
import com.selleria.worktracker.io.interactor.FetchProfileInteractor
import com.selleria.worktracker.io.interactor.UploadFilledTimesheetsInteractor
import com.selleria.worktracker.io.interactor.UploadFilledTimesheetsInteractor.UploadFilledTimesheetsResult.UploadResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.koin.core.get

class UploadFilledTimesheetsTest : AppTest() {

    private val db by lazy { get<RoomDB>() }
    private val interactor by lazy { get<UploadFilledTimesheetsInteractor>() }

    /** An hour's shift of 60 minutes worked on the given timesheet of employee 101. */
    private fun row(id: Long, timesheetId: Long, totalTime: Long = 60, employeeId: Long = 101) =
        FilledTimesheet(id, timesheetId, employeeId, startTime = 0, endTime = 3600, totalTime = totalTime)

    private fun save(vararg rows: FilledTimesheet) = runBlocking(Dispatchers.IO) {
        rows.forEach {
            // The parent Timesheet is inserted before each filled row.
            db.timesheetDao().insertTimesheet(Timesheet(it.timesheetId))
            db.filledTimesheetDao().insertFilledTimesheet(it)
        }
    }

    private fun unuploaded() = runBlocking(Dispatchers.IO) {
        // Lists the rows of employee 101 that are still waiting, keyed by row id.
        db.filledTimesheetDao().getUnuploadedFilledTimesheets(101).blockingFirst().associateBy { it.id }
    }

    @Before
    fun signInWithProfile() {
        signIn()
        get<FetchProfileInteractor>().single(FetchProfileInteractor.Params(null)).blockingGet()
    }

    @After
    fun closeDb() = db.close()

    @Test
    fun eachRowIsUploadedOrKeepsTheServersMessage() {
        // Row 2 has a total of 90 minutes, which does not fit the 0 to 3600 span. Row 4 points at
        // a timesheet the server lacks. Row 5 belongs to employee 7.
        save(row(1, 1001), row(2, 1002, totalTime = 90), row(3, 1003), row(4, 9999), row(5, 1002, employeeId = 7))
        val result = runBlocking { interactor.uploadAll() }!!

        // toUpload is 4 because row 5, of employee 7, is not counted. Only row 1 succeeds, and
        // rows 2, 3 and 4 fail.
        assertEquals(listOf(4, 1, 3), listOf(result.toUpload, result.success, result.failed))
        // The row reported back is row 4, the one whose timesheet no longer exists.
        assertEquals(4L, result.filledTimesheet!!.filledTimesheet.id)
        // The missing timesheet leads to the deletion-popup result.
        assertEquals(UploadResult.WithDeletionPopup, result.computeResult())
        val left = unuploaded()
        // Row 1 is gone after its successful upload. Row 5 is absent because the query is for
        // employee 101.
        assertEquals(setOf(2L, 3L, 4L), left.keys)
        assertEquals("The total time does not fit between the start and end time.", left[2]!!.errorMessage)
        assertEquals("The timesheet is being processed. We will retry later.", left[3]!!.errorMessage)
        assertEquals("This timesheet no longer exists.", left[4]!!.errorMessage)
        val timesheet = runBlocking(Dispatchers.IO) { db.timesheetDao().getTimesheetById(1001).blockingFirst() }
        // The uploaded row marks its local timesheet as filled and copies its 60-minute total.
        assertEquals(Timesheet(1001, filled = true, totalTime = 60), timesheet)
        assertTrue(stubState()["timesheets"].asJsonObject["1001"].asJsonObject["filled"].asBoolean)
    }

    @Test
    fun allAcceptedIsSuccessAnEmptyRunFailsAndAConcurrentRunGivesNull() {
        save(row(1, 1001), row(2, 1002))
        // Two runs start together. The first returns a result and the second, which overlaps it,
        // returns null.
        val (first, second) = runBlocking { listOf(async { interactor.uploadAll() }, async { interactor.uploadAll() }).map { it.await() } }
        assertEquals(UploadResult.Success, first!!.computeResult())
        assertNull(second)
        val empty = runBlocking { interactor.uploadAll() }!!
        // Nothing is left to upload, and an empty run computes as Failed.
        assertEquals(0, empty.toUpload)
        assertEquals(UploadResult.Failed, empty.computeResult())
    }

    @Test
    fun failureWithoutPopupIsFailed() {
        // Row 2 fails with the retry message but no timesheet is missing, so the result is plain
        // Failed without a popup.
        save(row(1, 1001), row(2, 1003))
        assertEquals(UploadResult.Failed, runBlocking { interactor.uploadAll() }!!.computeResult())
    }
}
