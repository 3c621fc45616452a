/*
 * Opens the time picker dialog through its static show and checks the result it reports. The show
 * helper starts the dialog at 9:<minute> with an optional minute interval, and its callback stores
 * the picked hour and minute. The dialog is found by the tag "date_picker_dialog". Its absence
 * after a button click shows that the dialog closed.
 */
package com.selleria.worktracker

import android.content.res.Resources
import android.os.Looper
import android.view.View
import android.widget.NumberPicker
import android.widget.TextView
import android.widget.TimePicker
import androidx.fragment.app.FragmentActivity
import com.selleria.worktracker.ui.timesheet.dialog.TimePickerDialog
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class TimePickerDialogTest : AppTest() {

    private val controller by lazy { Robolectric.buildActivity(FragmentActivity::class.java).setup() }
    private val activity get() = controller.get()
    /**
     * Written only by the callback passed to show, so null means no time was reported.
     */
    private var picked: Pair<Int, Int>? = null

    private fun show(minute: Int, interval: Int?): View {
        // 9 is the starting hour. R.string.app_name is the title shown, "Work Tracker".
        TimePickerDialog.show(activity.supportFragmentManager, 9, minute, R.string.app_name, interval) { h, m -> picked = h to m }
        // Each step idles the main looper so fragment transactions and clicks take effect before
        // the checks.
        shadowOf(Looper.getMainLooper()).idle()
        return activity.supportFragmentManager.findFragmentByTag("date_picker_dialog")!!.requireView()
    }

    private fun click(view: View, id: Int) {
        view.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun isShown() = activity.supportFragmentManager.findFragmentByTag("date_picker_dialog") != null

    @Test
    fun minuteStepsByTheIntervalAndConfirmHandsTheTimeOn() {
        val view = show(37, 15)
        assertEquals("Work Tracker", view.findViewById<TextView>(R.id.title).text.toString())
        val picker = view.findViewById<TimePicker>(R.id.time_picker)
        assertEquals(9, picker.hour)
        // The minute spinner is the platform's own NumberPicker, found by its android resource id.
        val minutes = picker.findViewById<NumberPicker>(Resources.getSystem().getIdentifier("minute", "id", "android"))
        // An interval of 15 leaves four choices.
        assertArrayEquals(arrayOf("00", "15", "30", "45"), minutes.displayedValues)
        // The starting minute 37 is shown as 30, the step at or below it.
        assertEquals("30", minutes.displayedValues[minutes.value])
        // With an interval, the picker's minute is an index into the displayed values: index 3 is
        // "45", so confirming reports 9:45.
        picker.minute = 3
        click(view, R.id.positive_button)
        assertEquals(9 to 45, picked)
        assertEquals(false, isShown())
    }

    @Test
    fun cancelClosesWithoutTime() {
        click(show(37, 15), R.id.negative_button)
        assertNull(picked)
        assertEquals(false, isShown())
    }

    @Test
    fun noIntervalStepsByOneMinute() {
        // Without an interval, 37 passes through unchanged.
        click(show(37, null), R.id.positive_button)
        assertEquals(9 to 37, picked)
    }

    @Test
    fun dialogRecreatedByTheSystemClosesOnConfirm() {
        show(37, 15)
        // After recreate, the restored dialog no longer holds the callback from show. Confirming
        // therefore closes it without setting picked.
        controller.recreate()
        click(activity.supportFragmentManager.findFragmentByTag("date_picker_dialog")!!.requireView(), R.id.positive_button)
        assertNull(picked)
        assertEquals(false, isShown())
    }
}
