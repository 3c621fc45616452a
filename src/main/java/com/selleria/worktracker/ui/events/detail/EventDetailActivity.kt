/*
 * Activity for one event; getIntent builds the intent that opens it, with the event id under
 * event_id.
 */
package com.selleria.worktracker.ui.events.detail

import android.app.Activity
import android.content.Context
import android.content.Intent

class EventDetailActivity : Activity() {

    companion object {
        const val EXTRA_EVENT_ID = "event_id"

        fun getIntent(context: Context, eventId: Long): Intent =
            Intent(context, EventDetailActivity::class.java).putExtra(EXTRA_EVENT_ID, eventId)
    }
}
