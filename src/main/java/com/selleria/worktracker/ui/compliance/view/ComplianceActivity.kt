/*
 * Activity for compliance. getIntent builds the intent that opens it and puts the optional
 * requirement id under requirement_id for the screen to read.
 */
package com.selleria.worktracker.ui.compliance.view

import android.app.Activity
import android.content.Context
import android.content.Intent

class ComplianceActivity : Activity() {

    companion object {
        const val EXTRA_REQUIREMENT_ID = "requirement_id"

        fun getIntent(context: Context, requirementId: Long?): Intent =
            Intent(context, ComplianceActivity::class.java).putExtra(EXTRA_REQUIREMENT_ID, requirementId)
    }
}
