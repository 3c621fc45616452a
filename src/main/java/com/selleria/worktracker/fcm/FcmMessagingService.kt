/*
 * Handles Firebase Cloud Messaging callbacks: a new token is marked unregistered and handed to a
 * unique WorkManager job. Each incoming message refreshes the notification list and sends a
 * receipt for it. A message with a notification payload also posts an EventBus event, starts
 * refreshes chosen by its action and shows a system notification. The data map is turned into
 * NotificationJson by a Gson round trip, and the companion's getIntentFromNotification chooses the
 * screen a tap opens.
 */
package com.selleria.worktracker.fcm

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.TaskStackBuilder
import androidx.work.ExistingWorkPolicy
import androidx.work.WorkManager
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.selleria.worktracker.R
import com.selleria.worktracker.fcm.analytics.AnalyticsEvents
import com.selleria.worktracker.fcm.data.NotificationJson
import com.selleria.worktracker.fcm.utils.NotificationUtils
import com.selleria.worktracker.io.db.data.NotificationAction
import com.selleria.worktracker.io.db.prefs.FcmPrefs
import com.selleria.worktracker.io.interactor.FetchEventMyInteractor
import com.selleria.worktracker.io.interactor.FetchNotificationsInteractor
import com.selleria.worktracker.io.interactor.FetchProfileInteractor
import com.selleria.worktracker.io.interactor.SendNotificationReceivedInteractor
import com.selleria.worktracker.io.usecase.RefreshComplianceUseCase
import com.selleria.worktracker.ui.compliance.view.ComplianceActivity
import com.selleria.worktracker.ui.events.detail.EventDetailActivity
import com.selleria.worktracker.ui.pages.PagesActivity
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.koin.android.ext.android.inject
import timber.log.Timber

class FcmMessagingService : FirebaseMessagingService(), CoroutineScope {
    /**
     * The getter builds a fresh Job on every access, so each launch runs under its own parent and
     * the jobs are not tied to one another.
     */
    override val coroutineContext: CoroutineContext
        get() = Job() + Dispatchers.IO

    private val refreshCompliance: RefreshComplianceUseCase by inject()
    private val fetchProfileInteractor: FetchProfileInteractor by inject()
    private val sendNotificationReceivedInteractor: SendNotificationReceivedInteractor by inject()
    private val fcmPrefs: FcmPrefs by inject()
    private val fetchNotificationsInteractor: FetchNotificationsInteractor by inject()

    override fun onNewToken(token: String) {
        super.onNewToken(token)

        Timber.d("FCM token (NEW): $token")
        // Clears the stored flag so the new token is treated as not yet sent to the server.
        fcmPrefs.setRegisteredOnServer(false)
        // REPLACE under a fixed unique name drops any pending registration for an older token, so
        // only the latest token is queued.
        WorkManager.getInstance(applicationContext).enqueueUniqueWork(
            "FCM_TOKEN_REGISTRATION_WORKER",
            ExistingWorkPolicy.REPLACE,
            FcmTokenRegistrationWorker.create(token)
        )
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        // The channel is created before any notification is built, since the builder below posts
        // to it by id.
        NotificationUtils.createNotificationChannel(baseContext)

        // This refresh runs for every message, even one that later fails to parse, and its result
        // is discarded.
        fetchNotificationsInteractor.single(
            FetchNotificationsInteractor.Params(
                null
            )
        ).subscribe()

        try {
            val data = remoteMessage.data
            // Serialising the string map to JSON and parsing it back maps each data key onto the
            // matching NotificationJson field.
            val jsonData = Gson().fromJson(Gson().toJson(data), NotificationJson::class.java)

            sendNotificationReceivedInteractor.single(
                SendNotificationReceivedInteractor.Params(jsonData.notificationId)
            ).subscribe()

            // Data-only messages skip the event, the follow-up work and the notification. A
            // missing title or body is taken as empty text.
            if (remoteMessage.notification != null) {
                Timber.d("FCM message - $jsonData")
                EventBus.getDefault().post(
                    FcmCommand(
                        remoteMessage.notification!!.title.orEmpty(),
                        remoteMessage.notification!!.body.orEmpty(),
                        jsonData
                    )
                )

                processEventNotification(jsonData)
                showEventNotification(jsonData, remoteMessage.notification!!.title.orEmpty(), remoteMessage.notification!!.body.orEmpty())
            }

            // The event refresh does not depend on the notification payload, so data-only messages
            // with an event id also trigger it.
            jsonData.tmEventId?.let {
                fetchEventInteractor.single(FetchEventMyInteractor.Params(it)).subscribe()
            }
        } catch (ex: Exception) {
            // Any failure is logged to analytics and the remaining steps are skipped.
            AnalyticsEvents.logException(ex)
        }
    }

    private fun showEventNotification(data: NotificationJson, title: String, desc: String) {
        // An empty Intent is the fallback when no target matches, so the act and notification id
        // extras are still attached.
        var resultIntent = getIntentFromNotification(data, this@FcmMessagingService) ?: Intent()
        resultIntent.putExtra("act", data.act)
        resultIntent.putExtra("notification_id", data.notificationId.toString())

        val stackBuilder = TaskStackBuilder.create(this)
        stackBuilder.addNextIntentWithParentStack(resultIntent)
        // From Android S a PendingIntent must declare mutability, so it is immutable there. Older
        // versions use one-shot instead. The notification id is the request code, so intents that
        // differ only in extras still get their own PendingIntent.
        val flag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_IMMUTABLE
        } else {
            PendingIntent.FLAG_ONE_SHOT
        }
        val resultPendingIntent =
            stackBuilder.getPendingIntent(data.notificationId.toInt(), flag)
        val mBuilder =
            NotificationCompat.Builder(this, NotificationUtils.CHANNEL_ID)
                .setSmallIcon(R.drawable.event_white_big)
                .setContentTitle(title)
                .setContentText(desc)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentIntent(resultPendingIntent)
                .setAutoCancel(true)

        val mNotificationManager = NotificationManagerCompat.from(this@FcmMessagingService)
        // The server's notification id doubles as the system id, so a repeated id replaces the
        // shown notification.
        mNotificationManager.notify(data.notificationId.toInt(), mBuilder.build())
    }

    private fun processEventNotification(data: NotificationJson) {
        // Only these two actions start background work. Any other action does nothing here.
        when (data.act) {
            "compliance_approved" -> {
                launch {
                    // loadProfile returns once its token listener is registered, so
                    // refreshCompliance may run before the profile fetch finishes.
                    loadProfile()
                    refreshCompliance()
                }
            }
            "file_rejected" -> {
                launch {
                    refreshCompliance()
                }
            }
        }
    }

    private fun loadProfile() {
        // If the token lookup fails, the profile is still fetched, with an empty token.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            val token = if (!task.isSuccessful) {
                ""
            } else {
                task.result!!
            }
            fetchProfileInteractor.single(FetchProfileInteractor.Params(token)).subscribe()
        }
    }

    /**
     * Payload posted on the default EventBus so open screens can react to a message with a
     * notification payload.
     */
    data class FcmCommand(
        val title: String,
        val description: String,
        val data: NotificationJson
    )

    /**
     * Declared after its use, but the lazy inject resolves it on first access.
     */
    private val fetchEventInteractor: FetchEventMyInteractor by inject()

    companion object {
        /**
         * Checks run in order: a positive event id always wins, then an API page with a positive
         * page id, a web link with a non-empty url, and compliance. For example, tmEventId 5 with
         * act WEB_LINK opens event detail. Null means nothing matched.
         */
        fun getIntentFromNotification(data: NotificationJson, context: Context): Intent? {
            var intent: Intent? = null
            val act = NotificationAction.fromAction(data.act)
            val tmEventId = data.tmEventId
            val pageId = data.pageId
            val url = data.url
            if (tmEventId != null && tmEventId > 0) {
                intent = EventDetailActivity.getIntent(context, tmEventId)
            } else if (act == NotificationAction.API_PAGE && pageId != null && pageId > 0) {
                intent = PagesActivity.getIntent(context, pageId)
            } else if (act == NotificationAction.WEB_LINK && url != null && url != "") {
                intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(url)
            } else if (act == NotificationAction.COMPLIANCE) {
                intent = ComplianceActivity.getIntent(context, data.requirementId)
            }
            return intent
        }
    }
}
