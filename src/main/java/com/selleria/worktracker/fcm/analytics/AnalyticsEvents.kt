/*
 * Stand-in for the analytics service, which is not rebuilt here: events and exceptions go to the
 * log through Timber.
 */
package com.selleria.worktracker.fcm.analytics

import android.os.Bundle
import timber.log.Timber

object AnalyticsEvents {
    fun logEvent(name: String) = Timber.i("EVENT %s", name)

    fun logEvent(name: String, params: Bundle) = Timber.i("EVENT %s %s", name, params)

    fun logEventWithValue(name: String, value: String?) = Timber.i("EVENT %s: %s", name, value)

    fun logException(throwable: Throwable) = Timber.e(throwable)
}
