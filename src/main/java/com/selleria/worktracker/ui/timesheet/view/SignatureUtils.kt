/*
 * Connects an InkView signature pad to clear and sign buttons and a "sign here" hint, and saves a
 * finished signature as a PNG in app-private storage. Construction configures the pen, attaches
 * the listeners and logs an open event right away, so the views must already exist. Touches and
 * clears refresh the hint's visibility and the sign button's activated state. Tapping sign on a
 * blank pad only shows a toast; otherwise the bitmap is written to a file and its Uri is passed to
 * SignatureCallback.onSigned.
 */
package com.selleria.worktracker.ui.timesheet.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import com.simplify.ink.InkView
import com.selleria.worktracker.fcm.analytics.AnalyticsEvents
import com.selleria.worktracker.utils.visibleOrGone
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class SignatureUtils(
    private val signature: InkView,
    buttonClear: Button,
    buttonSign: Button,
    private val textSignHere: TextView,
    private val callback: SignatureCallback
) {

    /**
     * Kept as a property because updateViewEmpty changes its activated state later, while
     * buttonClear is needed only during init.
     */
    private val buttonSign = buttonSign

    init {
        AnalyticsEvents.logEvent("SignatureOpen")

        val context = buttonSign.context

        initSignature(signature)

        buttonClear.setOnClickListener {
            signature.clear()
            updateViewEmpty()
            AnalyticsEvents.logEvent("SignatureClear")
        }

        buttonSign.setOnClickListener({
            if (signature.isViewEmpty()) {
                Toast.makeText(context, "Signature is empty", Toast.LENGTH_SHORT).show()
            } else {
                val bitmap = signature.bitmap
                saveSignature(bitmap, context)
            }
        })
    }

    private fun initSignature(signature: InkView) {
        signature.setColor(Color.BLACK)
        signature.setMinStrokeWidth(1.5f)
        signature.setMaxStrokeWidth(6f)

        signature.setOnTouchListener(this::onTouch)
    }

    /**
     * Returning false leaves the event unconsumed, so the InkView still draws the stroke. The
     * listener runs before the view handles the event, so each refresh sees the strokes drawn up
     * to the previous event.
     */
    private fun onTouch(view: View, event: MotionEvent): Boolean {
        updateViewEmpty()
        return false
    }

    private fun saveSignature(bitmap: Bitmap, context: Context) {
        val path = context.filesDir.absolutePath + SIGNATURE_PATH
        // Gives a path such as filesDir/signature/SIGN_<millis>.png, with the timestamp keeping
        // each save's name distinct.
        val fileName = path + "/SIGN_" + System.currentTimeMillis() + ".png"

        File(path).mkdirs()
        val file = File(fileName)
        file.createNewFile()

        try {
            FileOutputStream(file.absolutePath).use { fos ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
                fos.close()
                fos.flush()
            }

            // Reached only when writing the PNG raised no IOException; on an IOException the error
            // is logged and the callback is not called.
            callback.onSigned(Uri.fromFile(file))

            AnalyticsEvents.logEvent("SignatureAdded")

        } catch (e: IOException) {
            AnalyticsEvents.logEvent("SignatureError")
            AnalyticsEvents.logException(e)
        }
    }

    private fun updateViewEmpty() {
        val isEmpty = signature.isViewEmpty()
        textSignHere.visibleOrGone(isEmpty)
        buttonSign.isActivated = !isEmpty
    }

    interface SignatureCallback {
        fun onSigned(uri: Uri)
    }

    companion object {

        /**
         * Appended directly to filesDir's absolute path, so it needs its leading slash.
         */
        private const val SIGNATURE_PATH = "/signature"
    }
}
