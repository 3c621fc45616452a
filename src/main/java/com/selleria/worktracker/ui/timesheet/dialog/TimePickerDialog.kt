/*
 * Shows a dialog with a 24-hour time picker whose minute column can move in fixed steps, and hands
 * the chosen hour and minute to a callback. Callers use the companion show, which packs the title,
 * hour, minute and optional interval into the arguments and attaches the listener. onCreateView
 * reads these back, reshapes the minute spinner through initInterval and turns the starting minute
 * into a step index. On confirm, the selected index is multiplied back by the interval before the
 * listener receives it. Both buttons dismiss the dialog, and opening and closing are logged as
 * analytics events.
 */
package com.selleria.worktracker.ui.timesheet.dialog

import android.content.DialogInterface
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.NumberPicker
import android.widget.TextView
import android.widget.TimePicker
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.selleria.worktracker.R
import com.selleria.worktracker.fcm.analytics.AnalyticsEvents

class TimePickerDialog : DialogFragment() {

    /**
     * Step size in minutes, read from the arguments in onCreateView; every later use falls back to
     * DEFAULT_INTERVAL while it is null.
     */
    private var interval: Int? = null
    /**
     * Set only by show, directly on the instance rather than through the arguments, so a dialog
     * the system recreates has none and confirm then only closes it.
     */
    private var listener: ((hour: Int, minute: Int) -> Unit)? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView = layoutInflater.inflate(R.layout.dialog_time_picker, container, false)
        rootView.findViewById<Button>(R.id.positive_button).setOnClickListener(::onPositiveButtonClick)
        rootView.findViewById<Button>(R.id.negative_button).setOnClickListener(::onNegativeButtonClick)

        val titleTextView = rootView.findViewById<TextView>(R.id.title)
        // The title argument is a string resource id, not text.
        titleTextView.setText(arguments!!.getInt(ARG_TITLE))

        val timePicker = rootView.findViewById<TimePicker>(R.id.time_picker)
        timePicker.setIs24HourView(true)

        val hour = arguments!!.getInt(ARG_HOUR)
        val minute = arguments!!.getInt(ARG_MINUTE)

        arguments?.let {
            // getInt returns 0 when show was given a null interval, so a missing, zero or negative
            // value becomes DEFAULT_INTERVAL.
            interval = it.getInt(ARG_INTERVAL).let { value -> if (value <= 0) DEFAULT_INTERVAL else value }
            initInterval(timePicker)
        }

        // The picker's minute value is an index into the interval steps
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            timePicker.hour = hour
            // Integer division picks the step at or below the minute: with minute 37 and interval
            // 15 the index is 2, which shows as 30.
            timePicker.minute = minute / (interval ?: DEFAULT_INTERVAL)
        } else {
            timePicker.currentHour = hour
            timePicker.currentMinute = minute / (interval ?: DEFAULT_INTERVAL)
        }

        AnalyticsEvents.logEvent("TimePopupOpen")

        return rootView
    }

    /**
     * Set minute part of time picker as dropdown with own interval values
     */
    private fun initInterval(timePicker: TimePicker) {
        try {
            // Looks up the platform's own minute NumberPicker inside TimePicker by its resource
            // name in the "android" package. If that lookup fails, the exception is caught below
            // and only logged.
            val minute = timePicker.findViewById<NumberPicker>(
                Resources.getSystem().getIdentifier("minute", "id", "android")
            )

            minute.minValue = 0
            // With interval 15 this gives indices 0 to 3; with the default 1 it gives 0 to 59.
            minute.maxValue = (60 / (interval ?: DEFAULT_INTERVAL)) - 1

            val displayedValues = mutableListOf<String>()
            // For interval 15 the labels are "00", "15", "30" and "45", one for each index allowed
            // above.
            for (i in 0..59 step (interval ?: DEFAULT_INTERVAL)) {
                displayedValues.add(String.format("%02d", i))
            }
            minute.displayedValues = displayedValues.toTypedArray()

        } catch (e: Exception) {
            AnalyticsEvents.logException(e)
        }
    }

    private fun onPositiveButtonClick(view: View) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val hour = requireView().findViewById<TimePicker>(R.id.time_picker).hour
            val minute = requireView().findViewById<TimePicker>(R.id.time_picker).minute
            // Converts the step index back to minutes: index 3 with interval 15 returns 45.
            listener?.invoke(hour, minute * (interval ?: DEFAULT_INTERVAL))
        } else {
            val hour = requireView().findViewById<TimePicker>(R.id.time_picker).currentHour
            val minute = requireView().findViewById<TimePicker>(R.id.time_picker).currentMinute
            listener?.invoke(hour, minute * (interval ?: DEFAULT_INTERVAL))
        }
        dismiss()
    }

    private fun onNegativeButtonClick(view: View) {
        dismiss()
    }

    /**
     * Logs the close event for confirm, cancel and any other way the dialog is dismissed.
     */
    override fun onDismiss(dialog: DialogInterface) {
        AnalyticsEvents.logEvent("TimePopupClose")
        super.onDismiss(dialog)
    }

    companion object {

        /**
         * Fragment tag used when the dialog is added to the FragmentManager.
         */
        private const val TAG = "date_picker_dialog"

        private const val ARG_TITLE = "arg_title"
        private const val ARG_HOUR = "arg_hour"
        private const val ARG_MINUTE = "arg_minute"
        private const val ARG_INTERVAL = "arg_interval"

        private const val DEFAULT_INTERVAL = 1

        fun show(
            fragmentManager: FragmentManager, hour: Int, minute: Int, title: Int, interval: Int?,
            listener: (hour: Int, minute: Int) -> Unit
        ) {
            val dialog = TimePickerDialog()
            val arguments = Bundle().apply {
                putInt(ARG_TITLE, title)
                putInt(ARG_HOUR, hour)
                putInt(ARG_MINUTE, minute)
                // A null interval leaves the key out, and onCreateView then falls back to
                // DEFAULT_INTERVAL.
                if (interval != null) {
                    putInt(ARG_INTERVAL, interval)
                }
            }
            dialog.arguments = arguments
            dialog.listener = listener
            dialog.show(fragmentManager, TAG)
        }

    }
}
