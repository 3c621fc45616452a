/*
 * Posts a filled timesheet as JSON to the fill endpoint of its timesheetId. There is no storeData,
 * so a success changes nothing locally.
 */
package com.selleria.worktracker.io.interactor

import com.selleria.worktracker.io.db.data.FilledTimesheet
import com.selleria.worktracker.io.retrofit.Api
import io.reactivex.Single
import retrofit2.Response

class PostFillTimesheetInteractor(
    private val api: Api
) : NetworkInteractor<Unit, PostFillTimesheetInteractor.Params>() {

    data class Params(val filledTimesheet: FilledTimesheet)

    override fun createSingle(params: Params): Single<Response<Unit>> =
        api.fillTimesheet(params.filledTimesheet.timesheetId, params.filledTimesheet)
}
