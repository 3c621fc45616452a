/*
 * Exercises the push-message service under Robolectric: token refresh, incoming messages with and
 * without a notification part, and the mapping from a NotificationJson to the Intent a tap
 * launches. Each message test calls signIn first, then feeds a built RemoteMessage to
 * onMessageReceived. Server effects are read back through stubState and calls, and posted
 * notifications through the shadow NotificationManager. FcmCommand objects reach the commands list
 * only while this test object is registered on the default EventBus, so registration must wrap the
 * onMessageReceived call.
 */
package com.selleria.worktracker

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.firebase.messaging.RemoteMessage
import com.selleria.worktracker.fcm.FcmMessagingService
import com.selleria.worktracker.fcm.data.NotificationJson
import com.selleria.worktracker.io.db.prefs.FcmPrefs
import com.selleria.worktracker.ui.compliance.view.ComplianceActivity
import com.selleria.worktracker.ui.events.detail.EventDetailActivity
import com.selleria.worktracker.ui.pages.PagesActivity
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.get
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class FcmTest : AppTest() {

    private val context: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Lazy, so the service is first created inside a test, after signIn has run.
     */
    private val service by lazy { Robolectric.setupService(FcmMessagingService::class.java) }
    /**
     * A getter rather than a stored value, so each read takes the shadow of the current
     * application's NotificationManager.
     */
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java))
    private val commands = mutableListOf<FcmMessagingService.FcmCommand>()

    @Subscribe
    fun onCommand(command: FcmMessagingService.FcmCommand) {
        // Filled only while the test is registered on the default EventBus.
        commands += command
    }

    /**
     * Every data pair becomes a plain bundle entry. A title adds the gcm.n keys, which give the
     * message a notification part with body "Body of <title>". Without a title the message is
     * data-only.
     */
    private fun message(vararg data: Pair<String, String>, title: String? = null) = RemoteMessage(Bundle().apply {
        data.forEach { (key, value) -> putString(key, value) }
        title?.let {
            putString("gcm.n.e", "1")
            putString("gcm.n.title", it)
            putString("gcm.n.body", "Body of $it")
        }
    })

    @Test
    fun newTokenIsRegisteredOnTheServerByUniqueWork() {
        signIn()
        val fcmPrefs = get<FcmPrefs>()
        // Set to true first, so the assertFalse after onNewToken shows that the new token clears
        // the flag.
        fcmPrefs.setRegisteredOnServer(true)
        service.onNewToken("token-1")
        assertFalse(fcmPrefs.isRegisteredOnServer())
        val workManager = WorkManager.getInstance(context)
        // single() fails if more than one work item was queued under this unique name. The loop
        // ends only when that one item has SUCCEEDED.
        waitFor { workManager.getWorkInfosForUniqueWork("FCM_TOKEN_REGISTRATION_WORKER").get().single().state == WorkInfo.State.SUCCEEDED }
        assertTrue(stubState()["fcm_tokens"].asJsonObject.has("token-1"))
        assertTrue(fcmPrefs.isRegisteredOnServer())
    }

    @Test
    fun messageWithNotificationPostsCommandSendsReceiptAndShowsNotification() {
        signIn()
        EventBus.getDefault().register(this)
        // try/finally removes the subscriber even if onMessageReceived throws, so later tests get
        // no stray commands.
        try {
            service.onMessageReceived(message("notification_id" to "2", "act" to "web_link", "url" to "https://example.com/x", title = "News"))
        } finally {
            EventBus.getDefault().unregister(this)
        }
        assertEquals("News", commands.single().title)
        assertEquals("web_link", commands.single().data.act)
        // The receipt list holds the notification_id sent above, 2.
        assertEquals("[2]", stubState()["receipts"].toString())
        assertEquals(1, calls("/api/notifications"))
        // The notification is posted under its notification_id, 2.
        val shown = notifications.getNotification(2)
        assertEquals("work_tracker_notification_channel", shown.channelId)
        val intent = shadowOf(shown.contentIntent).savedIntents.last()
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://example.com/x", intent.dataString)
    }

    @Test
    fun eachNotificationOpensItsOwnTarget() {
        signIn()
        service.onMessageReceived(message("notification_id" to "3", "act" to "api_page", "page_id" to "3", title = "Page 3"))
        service.onMessageReceived(message("notification_id" to "4", "act" to "api_page", "page_id" to "4", title = "Page 4"))
        // Two notifications with different ids are posted. The second one's tap Intent still names
        // page 4, so the two Intents do not overwrite each other.
        val intent = shadowOf(notifications.getNotification(4).contentIntent).savedIntents.last()
        assertEquals(4L, intent.getLongExtra(PagesActivity.EXTRA_PAGE_ID, 0))
    }

    @Test
    fun complianceActsRefreshCompliances() {
        signIn()
        service.onMessageReceived(message("notification_id" to "1", "act" to "file_rejected", title = "Rejected"))
        // The refresh runs asynchronously, hence waitFor. file_rejected gives one compliances
        // call. compliance_approved then also calls /api/me.
        waitFor { calls("/api/compliances") == 1 }
        service.onMessageReceived(message("notification_id" to "1", "act" to "compliance_approved", title = "Approved"))
        waitFor { calls("/api/compliances") == 2 && calls("/api/me") == 1 }
    }

    @Test
    fun dataOnlyMessageWithEventFetchesTheEventAndShowsNothing() {
        signIn()
        // No title, so the message has no notification part.
        service.onMessageReceived(message("notification_id" to "1", "tm_event_id" to "5"))
        assertEquals(1, calls("/api/events/my/5"))
        assertEquals("[1]", stubState()["receipts"].toString())
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun tapOpensTheScreenTheDataNames() {
        // The arguments go positionally into NotificationJson. The trailing 7 is the value that
        // comes back as EXTRA_REQUIREMENT_ID below.
        fun target(act: String?, event: Long? = null, page: Long? = null, url: String? = null) =
            FcmMessagingService.getIntentFromNotification(NotificationJson(1, act, event, page, url, 7), context)
        // With both an event id and a url, the event screen is chosen over the web link.
        assertEquals(EventDetailActivity::class.java.name, target("web_link", event = 5, url = "https://x")!!.component!!.className)
        // An event id of 0 is ignored, so page 3 selects PagesActivity.
        assertEquals(PagesActivity::class.java.name, target("api_page", event = 0, page = 3)!!.component!!.className)
        // A page id of 0 gives no Intent.
        assertNull(target("api_page", page = 0))
        assertEquals("https://x", target("web_link", url = "https://x")!!.dataString)
        // An empty url gives no Intent.
        assertNull(target("web_link", url = ""))
        val compliance = target("compliance")!!
        assertEquals(ComplianceActivity::class.java.name, compliance.component!!.className)
        assertEquals(7L, compliance.getLongExtra(ComplianceActivity.EXTRA_REQUIREMENT_ID, 0))
        // A null act gives no Intent.
        assertNull(target(null))
    }
}
