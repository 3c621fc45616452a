/*
 * Activity for a page; getIntent builds the intent that opens it, with the page id under page_id.
 */
package com.selleria.worktracker.ui.pages

import android.app.Activity
import android.content.Context
import android.content.Intent

class PagesActivity : Activity() {

    companion object {
        const val EXTRA_PAGE_ID = "page_id"

        fun getIntent(context: Context, pageId: Long): Intent =
            Intent(context, PagesActivity::class.java).putExtra(EXTRA_PAGE_ID, pageId)
    }
}
