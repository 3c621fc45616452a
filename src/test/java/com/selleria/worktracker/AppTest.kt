package com.selleria.worktracker

import android.os.Looper
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.selleria.worktracker.io.interactor.LoginInteractor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.koin.core.KoinComponent
import org.koin.core.context.stopKoin
import org.koin.core.get
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app as its manifest starts it, against the API stand-in in stubs/ (started once per run on a
 * free port, which the worktracker.api.url property hands to the app).
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest : KoinComponent {

    @Before
    fun resetStub() {
        stub("_stub/reset", "")
    }

    @After
    fun stopApp() {
        stopKoin()
    }

    fun signIn(username: String = "anna") =
        get<LoginInteractor>().single(LoginInteractor.Params(username, "$username-pass", null)).blockingGet()

    fun stubState(): JsonObject = JsonParser.parseString(stub("_stub/state")).asJsonObject

    /** How often the stand-in was asked for the path. */
    fun calls(path: String) = stubState()["calls"].asJsonObject[path]?.asInt ?: 0

    /** Runs the main looper until the condition holds, for work the app hands to other threads. */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    companion object {
        private val url: String = System.getProperty("worktracker.api.url") ?: startStub()

        private fun startStub(): String {
            val process = ProcessBuilder("python3", "stubs/api_server.py", "0")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start()
            Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
            val port = process.inputStream.bufferedReader().readLine().substringAfterLast(' ')
            return "http://localhost:$port/".also { System.setProperty("worktracker.api.url", it) }
        }

        fun stub(path: String, post: String? = null): String {
            val request = Request.Builder().url(url + path)
            post?.let { request.post(it.toRequestBody()) }
            return OkHttpClient().newCall(request.build()).execute().use { it.body!!.string() }
        }
    }
}
