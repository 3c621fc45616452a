/*
 * Registers the app's single high-importance notification channel; on Android 8.0 and later,
 * notifications must name a channel.
 */
package com.selleria.worktracker.fcm.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.selleria.worktracker.R

object NotificationUtils {
    const val CHANNEL_ID = "work_tracker_notification_channel"

    fun createNotificationChannel(context: Context) {
        // Channels exist only from API 26, and older versions need none. Calling again with the
        // same ID updates the existing channel instead of adding another.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH)
            )
        }
    }
}
