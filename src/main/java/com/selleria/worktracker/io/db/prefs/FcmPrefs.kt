/*
 * Flag, kept in its own preferences file, that FcmTokenRegistrationWorker sets once the server has
 * accepted the push token; it reads false until then.
 */
package com.selleria.worktracker.io.db.prefs

import android.content.Context

/**
 * Whether the current push token is known to the server.
 */
class FcmPrefs(context: Context) {

    private val prefs = context.getSharedPreferences("fcm_prefs", Context.MODE_PRIVATE)

    fun isRegisteredOnServer(): Boolean = prefs.getBoolean(KEY_REGISTERED, false)

    fun setRegisteredOnServer(registered: Boolean) {
        prefs.edit().putBoolean(KEY_REGISTERED, registered).apply()
    }

    companion object {
        private const val KEY_REGISTERED = "registered_on_server"
    }
}
