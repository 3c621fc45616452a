package com.selleria.worktracker.ui.timesheet.view

import android.graphics.Bitmap
import com.simplify.ink.InkView

/**
 * InkView has no emptiness check of its own: the pad is empty while nothing is drawn on its bitmap.
 */
fun InkView.isViewEmpty(): Boolean = bitmap.let { it.sameAs(Bitmap.createBitmap(it.width, it.height, it.config)) }
