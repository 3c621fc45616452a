/*
 * Uploads the current employee's locally saved filled timesheets and records each outcome in the
 * Room database. uploadAll reads the unuploaded rows and passes each one through upload in turn.
 * It then folds the per-row results into a single summary. upload posts one row, then onSuccess or
 * onError rewrites that row with the outcome. A volatile flag makes a uploadAll call that starts
 * while one is running return null, and callers reduce the summary with computeResult.
 */
package com.selleria.worktracker.io.interactor

import android.content.Context
import com.selleria.worktracker.R
import com.selleria.worktracker.fcm.analytics.AnalyticsEvents
import com.selleria.worktracker.io.db.data.FilledTimesheet
import com.selleria.worktracker.io.db.prefs.AuthPrefs
import com.selleria.worktracker.io.db.room.RoomDB
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UploadFilledTimesheetsInteractor(
    private val roomDB: RoomDB,
    private val postFillTimesheetInteractor: PostFillTimesheetInteractor,
    private val authPrefs: AuthPrefs,
    private val context: Context
) {

    /**
     * Set when uploadAll begins and cleared only after its loop finishes; while it is set, further
     * uploadAll calls return null instead of a summary.
     */
    @Volatile
    private var inProgress = false

    suspend fun uploadAll(): UploadFilledTimesheetsResult? {
        // Skip when another upload run is still going
        if (inProgress) return null
        inProgress = true
        return withContext(Dispatchers.IO) {
            // blockingFirst takes only the first emission of the DAO stream for the profile's
            // employee id, which is why this runs on the IO dispatcher.
            val filledTimesheets = roomDB.filledTimesheetDao()
                .getUnuploadedFilledTimesheets(authPrefs.profileData.employeeId).blockingFirst()
            var success = 0
            var failed = 0
            var incorrectResponse = false
            var errorMsg: String? = null
            // Only the last WithPopup failure survives, because each later one overwrites it;
            // errorMsg likewise keeps the message of the last failure.
            var incorrectFilledTimesheetWithErrorMsg: UploadFilledTimesheetsResult.FilledTimesheetWithErrorMsg? =
                null
            filledTimesheets.forEach {
                when (val result = upload(it)) {
                    is UploadFilledTimesheetResult.Success -> success++
                    is UploadFilledTimesheetResult.Failed -> {
                        errorMsg = result.error
                        failed++
                        if (result is UploadFilledTimesheetResult.Failed.WithPopup) {
                            incorrectFilledTimesheetWithErrorMsg = UploadFilledTimesheetsResult.FilledTimesheetWithErrorMsg(
                                filledTimesheet = it,
                                errorMessage = errorMsg ?: ""
                            )
                        }
                    }
                    is UploadFilledTimesheetResult.IncorrectResponse -> {
                        // Counted as a failure, but errorMsg and the popup holder are left as they
                        // were.
                        failed++
                        incorrectResponse = true
                    }
                }
            }
            inProgress = false
            // For example, with three rows where two succeed and one fails with a popup, the
            // summary is toUpload 3, success 2, failed 1, and filledTimesheet set.
            UploadFilledTimesheetsResult(
                toUpload = filledTimesheets.size,
                success = success,
                failed = failed,
                errorMessage = errorMsg,
                incorrectResponse = incorrectResponse,
                filledTimesheet = incorrectFilledTimesheetWithErrorMsg
            )
        }
    }

    suspend fun upload(filledTimesheet: FilledTimesheet): UploadFilledTimesheetResult {
        return withContext(Dispatchers.IO) {
            val result = postFillTimesheetInteractor.single(
                PostFillTimesheetInteractor.Params(filledTimesheet)
            ).blockingGet()

            if (result.isSuccessful) {
                onSuccess(filledTimesheet)
                UploadFilledTimesheetResult.Success
            } else {
                // A message ending in the retry phrase has that suffix swapped, so "Server busy.
                // Please try again later." becomes "Server busy. We will retry later."; other
                // messages pass through unchanged, and null stays null.
                val invalid = result.error?.errorMessage?.endsWith("Please try again later.") ?: false
                val errorMsg = if (invalid) {
                    result.error?.errorMessage?.replace(
                        "Please try again later.",
                        "We will retry later."
                    )
                } else result.error?.errorMessage
                // The rewritten message is stored on the row before the result type is chosen, so
                // every failure path persists it.
                onError(filledTimesheet, errorMsg)
                // WithPopup is chosen only when error data exists and asks for the delete popup;
                // missing error data falls back to WithError.
                result.error?.errorData?.let {
                    if (it.displayDeletePopup)
                        UploadFilledTimesheetResult.Failed.WithPopup(
                            errorMsg,
                            message = it.message
                        )
                    else UploadFilledTimesheetResult.Failed.WithError(errorMsg)
                } ?: UploadFilledTimesheetResult.Failed.WithError(errorMsg)
            }
        }
    }

    private fun onSuccess(filledTimesheet: FilledTimesheet) {
        AnalyticsEvents.logEvent("TimesheetSaveSuccess")
        // The copy keeps every field but the uploaded flag.
        val filled = filledTimesheet.copy(
            uploaded = true
        )
        roomDB.filledTimesheetDao().insertFilledTimesheet(filled)
        // If no timesheet matches timesheetId, the chain yields null and nothing more is written.
        roomDB.timesheetDao().getTimesheetById(filled.timesheetId).blockingFirst()?.copy(
            filled = true,
            totalTime = filledTimesheet.totalTime.toInt()
        )?.let {
            roomDB.timesheetDao().insertTimesheet(it)
        }
    }

    private fun onInvalidResponse(filledTimesheet: FilledTimesheet) {
        AnalyticsEvents.logEvent("TimesheetSaveInvalidResponse")
        // Unlike onError, the stored message comes from a string resource rather than from the
        // server.
        val errorMsg = context.getString(R.string.error_fill_timesheet_false)
        val filled = filledTimesheet.copy(
            errorMessage = errorMsg
        )
        roomDB.filledTimesheetDao().insertFilledTimesheet(filled)
    }

    private fun onError(filledTimesheet: FilledTimesheet, error: String?) {
        AnalyticsEvents.logEventWithValue("TimesheetSaveFailed", error)
        val filled = filledTimesheet.copy(
            errorMessage = error
        )
        roomDB.filledTimesheetDao().insertFilledTimesheet(filled)
    }

    data class UploadFilledTimesheetsResult(
        val toUpload: Int,
        val success: Int,
        val failed: Int,
        val errorMessage: String?,
        val incorrectResponse: Boolean,
        val filledTimesheet: FilledTimesheetWithErrorMsg? = null
    ) {
        data class FilledTimesheetWithErrorMsg(
            val filledTimesheet: FilledTimesheet,
            val errorMessage: String
        )

        enum class UploadResult {
            Failed, Success, WithDeletionPopup
        }

        /**
         * A run with zero rows gives Failed. With 3 rows, 2 successes and a popup set, the result
         * is WithDeletionPopup; without the popup it is Failed.
         */
        fun computeResult() = when {
            success > 0 && toUpload == success -> UploadResult.Success
            filledTimesheet != null -> UploadResult.WithDeletionPopup
            failed > 0 -> UploadResult.Failed
            else -> UploadResult.Failed
        }
    }

    sealed class UploadFilledTimesheetResult {
        object Success : UploadFilledTimesheetResult()
        object IncorrectResponse : UploadFilledTimesheetResult()
        sealed class Failed : UploadFilledTimesheetResult() {
            /**
             * Shared by both subtypes so uploadAll can read the message without checking which
             * kind of failure it has.
             */
            abstract val error: String?

            data class WithError(
                override val error: String?
            ) : Failed()

            data class WithPopup(
                override val error: String?,
                val message: String
            ) : Failed()
        }
    }

}
