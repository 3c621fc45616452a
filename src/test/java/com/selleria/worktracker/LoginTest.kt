/*
 * Checks the login interactor against the stubbed server in three cases. A good login stores a
 * token and lets the profile fetch succeed. A wrong password returns the server's message and
 * stores no token. A user in several companies gets a list of logins and then signs in with one of
 * them.
 */
package com.selleria.worktracker

import com.selleria.worktracker.io.db.prefs.AuthPrefs
import com.selleria.worktracker.io.interactor.FetchProfileInteractor
import com.selleria.worktracker.io.interactor.LoginInteractor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.get

class LoginTest : AppTest() {

    @Test
    fun signInStoresTheTokenThatTheNextCallCarries() {
        assertTrue(signIn().isSuccessful)
        // Succeeds only after the sign-in above. The employee id it stores, 101, identifies the
        // signed-in user.
        val profile = get<FetchProfileInteractor>().single(FetchProfileInteractor.Params(null)).blockingGet()
        assertTrue(profile.isSuccessful)
        assertEquals(101L, get<AuthPrefs>().profileData.employeeId)
    }

    @Test
    fun wrongPasswordGivesTheServersMessageAndKeepsNoToken() {
        // The third parameter, a chosen login, is null, as it is on a first attempt.
        val result = get<LoginInteractor>().single(LoginInteractor.Params("anna", "wrong", null)).blockingGet()
        assertTrue(result.isBadRequest)
        assertEquals("The username or password is incorrect.", result.error?.errorMessage)
        assertNull(get<AuthPrefs>().accessToken)
    }

    @Test
    fun userInSeveralCompaniesSignsInWithOne() {
        val first = signIn("marco")
        // Signing in without a chosen company fails, and the error carries the companies this user
        // can choose from.
        val logins = first.error!!.errorData!!.loginsAvailable!!
        assertEquals(listOf("selleria", "bfs"), logins.map { it.entity })
        assertNull(get<AuthPrefs>().accessToken)
        // Passes the second entry, "bfs", back as the chosen login. The resulting profile has
        // employee id 201, not 101.
        val second = get<LoginInteractor>().single(LoginInteractor.Params("marco", "marco-pass", logins[1])).blockingGet()
        assertTrue(second.isSuccessful)
        get<FetchProfileInteractor>().single(FetchProfileInteractor.Params(null)).blockingGet()
        assertEquals(201L, get<AuthPrefs>().profileData.employeeId)
    }
}
