/*
 * Collects helpers for network calls: a user-agent string, canned JSON lists from raw resources, a
 * content Uri turned into an upload body and a file name, and HTTP status checks.
 */
package com.selleria.worktracker.io.retrofit

import android.content.ContentResolver
import android.content.res.Resources
import android.net.Uri
import android.provider.OpenableColumns
import androidx.annotation.RawRes
import com.google.gson.Gson
import com.selleria.worktracker.BuildConfig
import java.lang.reflect.Type
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * For example, flavor "foo" appends " worktracker.foo/1.2.36" to the system agent.
 */
object ApiUtils {
    // The "tempmanager" flavor sends no flavor suffix
    fun getUserAgent(): String =
        System.getProperty("http.agent") + " worktracker" + (if (BuildConfig.FLAVOR == "tempmanager") "" else "." + BuildConfig.FLAVOR) + "/1.2.36"

    /**
     * type must describe the whole List<T>, such as a Gson TypeToken type, since T is erased at
     * runtime; use closes the stream after reading.
     */
    fun <T> getDebugResponse(
        @RawRes rawId: Int, resources: Resources, type: Type
    ): List<T> {
        val inputStream = resources.openRawResource(rawId)
        val json = inputStream.bufferedReader().use { it.readText() }
        return Gson().fromJson<List<T>>(json, type)
    }

    /**
     * Reads the whole file into memory; the media type is null when the resolver reports no type
     * or one that cannot be parsed.
     */
    fun Uri.toRequestBody(contentResolver: ContentResolver): RequestBody {
        val inputStream = contentResolver.openInputStream(this)!!
        val fileMediaType = contentResolver.getType(this)?.toMediaTypeOrNull()
        val bytes = inputStream.use { it.readBytes() }
        return bytes.toRequestBody(fileMediaType)
    }

    /**
     * Any Uri not starting with "content:" uses its last path segment, and a Uri without one
     * yields the text "null".
     */
    fun Uri.getFileName(contentResolver: ContentResolver): String {
        if (this.toString().startsWith("content:")) {
            val cursor = contentResolver.query(this, null, null, null, null)
            var fileName: String? = null
            cursor?.apply {
                val nameIndex = getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (nameIndex >= 0 && moveToFirst()) fileName = getString(nameIndex)
                close()
            }
            // A missing cursor, row or name column, or a null name, becomes "unknown", so callers
            // always get a non-null name.
            if (fileName == null) fileName = "unknown"
            return fileName!!
        } else return lastPathSegment.toString()
    }

    fun isBadRequest(code: Int): Boolean = code == 400

    /**
     * Any 2xx passes, so 204 is ok while 300 is not.
     */
    fun isCodeOk(code: Int): Boolean = code in 200..299

    fun isUnauthorized(code: Int): Boolean = code == 403
}
