/*
 * Tests of the network layer against the local server that AppTest starts: sub-location fetches,
 * error bodies, refresh requests, status code helpers, raw debug lists and the build type. Calls
 * go through interactors provided by Koin and are awaited with blockingGet. stubState exposes what
 * the server saw, such as the paths called and the user agents sent.
 */
package com.selleria.worktracker

import com.google.gson.reflect.TypeToken
import com.selleria.worktracker.fcm.data.NotificationJson
import com.selleria.worktracker.io.interactor.FetchSubLocationInteractor
import com.selleria.worktracker.io.retrofit.ApiUtils
import com.selleria.worktracker.io.retrofit.data.NetworkResult
import com.selleria.worktracker.utils.BuildUtils
import java.net.UnknownHostException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.get
import org.robolectric.RuntimeEnvironment

class ApiTest : AppTest() {

    /**
     * Organization 1 and location 10 are fixed and only the sub-location id varies, which gives
     * the path asserted below.
     */
    private fun subLocation(id: Long) =
        get<FetchSubLocationInteractor>().single(FetchSubLocationInteractor.Params(1, 10, id)).blockingGet()

    @Test
    fun subLocationIsFetchedAndUnknownOnesFailWithTheServersMessage() {
        signIn()
        assertEquals("Main Entrance", subLocation(100).data!!.name)
        val unknown = subLocation(999)
        assertEquals(404, unknown.code)
        assertEquals("Sub-location not found.", unknown.error!!.errorMessage)
        // requestPathSegments is set even for failed responses, and it comes from the URL actually
        // requested.
        assertEquals(listOf("api", "organizations", "1", "locations", "10", "sub-locations", "999"), unknown.requestPathSegments)
        // Every request the server recorded carried the same user agent that the interceptor adds.
        assertEquals(setOf(ApiUtils.getUserAgent()), stubState()["user_agents"].asJsonArray.map { it.asString }.toSet())
        assertTrue(ApiUtils.getUserAgent().endsWith(" worktracker.bfs/1.2.36"))
    }

    @Test
    fun refreshRequiredRunsTheProfileAndFavouritesFetches() {
        signIn()
        val removed = subLocation(101)
        // The error body for id 101 lists two refresh requests. single runs both before it
        // answers, so each endpoint is called once.
        assertEquals(2, removed.error!!.errorData!!.requestsToRefresh.size)
        assertEquals(1, calls("/api/me"))
        assertEquals(1, calls("/api/employee/favourites"))
    }

    @Test
    fun withoutTokenTheServerAnswersUnauthorized() {
        // No signIn here, so no Authorization header is sent.
        assertTrue(subLocation(100).isUnauthorized)
    }

    @Test
    fun offlineAndNonJsonErrorsCarryNoErrorData() {
        // An exception becomes a result with code 0 and a fixed offline message.
        val offline = NetworkResult<Unit>(UnknownHostException("Unable to resolve host \"api\": No address associated with hostname"))
        assertEquals(0, offline.code)
        assertEquals("There is currently no Internet connection available. Please try again later.", offline.error!!.errorMessage)
        assertNull(offline.error!!.errorData)
        // An error body that is not JSON is kept as the message, with no parsed error data.
        val html = NetworkResult<Unit>(null, 502, NetworkResult.NetworkError("<html>Bad Gateway</html>"), false)
        assertEquals(502, html.code)
        assertEquals("<html>Bad Gateway</html>", html.error!!.errorMessage)
        assertNull(html.error!!.errorData)
    }

    @Test
    fun statusCodeChecks() {
        assertTrue(ApiUtils.isCodeOk(200) && ApiUtils.isCodeOk(299))
        assertFalse(ApiUtils.isCodeOk(300) || ApiUtils.isCodeOk(199))
        assertTrue(ApiUtils.isUnauthorized(403))
        assertFalse(ApiUtils.isUnauthorized(401))
        assertTrue(ApiUtils.isBadRequest(400))
    }

    @Test
    fun debugListIsReadFromARawResource() {
        val list = ApiUtils.getDebugResponse<NotificationJson>(
            R.raw.debug_notifications, RuntimeEnvironment.getApplication().resources,
            object : TypeToken<List<NotificationJson>>() {}.type
        )
        assertEquals(listOf("web_link", "compliance"), list.map { it.act })
    }

    @Test
    fun buildIsTheBfsApp() {
        assertEquals(BuildUtils.ApplicationType.BFS, BuildUtils.applicationType)
        assertFalse(BuildUtils.isBondApp)
        assertFalse(BuildUtils.isNormalApp)
    }
}
