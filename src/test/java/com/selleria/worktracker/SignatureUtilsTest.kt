/*
 * Drives SignatureUtils with real views inside a FragmentActivity. Pressing sign on an empty pad
 * shows a toast and skips the callback. A drawn stroke hides the prompt and activates the sign
 * button. Signing then hands back a Uri to a PNG under filesDir/signature, and clear restores the
 * empty state. NATIVE graphics mode makes the drawn stroke render to real pixels, so the saved
 * file has content.
 */
package com.selleria.worktracker

import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.selleria.worktracker.ui.timesheet.view.SignatureUtils
import com.simplify.ink.InkView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SignatureUtilsTest : AppTest() {

    @Test
    fun padSignsOnlyWhenDrawnOnAndClears() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val ink = InkView(activity)
        val clear = Button(activity)
        val sign = Button(activity)
        val signHere = TextView(activity)
        activity.setContentView(LinearLayout(activity).apply {
            listOf(clear, sign, signHere).forEach { addView(it) }
            // The fixed 300x200 size keeps every touch point of the stroke below inside the pad.
            addView(ink, LinearLayout.LayoutParams(300, 200))
        })
        // Runs pending layout, so the pad has its size before touches arrive.
        shadowOf(Looper.getMainLooper()).idle()
        // Set only by onSigned, so it stays null while no signature has been accepted.
        var signed: Uri? = null
        SignatureUtils(ink, clear, sign, signHere, object : SignatureUtils.SignatureCallback {
            override fun onSigned(uri: Uri) {
                signed = uri
            }
        })

        sign.performClick()
        assertEquals("Signature is empty", ShadowToast.getTextOfLatestToast())
        assertNull(signed)

        val time = SystemClock.uptimeMillis()
        // Four events 50 ms apart form one stroke. x runs 20, 120, 220, 260 and y runs 50, 80,
        // 110, 140, all inside the 300x200 pad.
        listOf(MotionEvent.ACTION_DOWN to 20f, MotionEvent.ACTION_MOVE to 120f, MotionEvent.ACTION_MOVE to 220f, MotionEvent.ACTION_UP to 260f)
            .forEachIndexed { i, (action, x) -> ink.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 50L, action, x, 50f + i * 30, 0)) }
        assertEquals(View.GONE, signHere.visibility)
        assertTrue(sign.isActivated)
        sign.performClick()
        // The callback's Uri is a file path. The file's parent folder and extension are checked
        // next.
        val file = File(signed!!.path!!)
        assertEquals(File(activity.filesDir, "signature"), file.parentFile)
        assertTrue(file.name.endsWith(".png") && file.length() > 0)

        // Clearing reverses both visible effects of drawing.
        clear.performClick()
        assertEquals(View.VISIBLE, signHere.visibility)
        assertFalse(sign.isActivated)
    }
}
