/*
 * Private shared preferences that hold the access token, and the profile as Gson JSON. The API
 * client reads the token on each request, and FetchProfileInteractor writes the profile.
 */
package com.selleria.worktracker.io.db.prefs

import android.content.Context
import com.google.gson.Gson
import com.selleria.worktracker.io.retrofit.data.ProfileData
import com.selleria.worktracker.io.retrofit.data.TokenResponse

/**
 * The signed-in user's access token and profile. Before a profile is fetched, profileData is empty
 * (employee id 0).
 */
class AuthPrefs(context: Context) {

    private val prefs = context.getSharedPreferences("auth_prefs", Context.MODE_PRIVATE)

    val accessToken: String?
        get() = prefs.getString(KEY_ACCESS_TOKEN, null)

    fun setAccessToken(token: TokenResponse) {
        prefs.edit().putString(KEY_ACCESS_TOKEN, token.accessToken).apply()
    }

    /**
     * Each read parses the stored JSON anew, so every call returns a new object. apply() updates
     * the values in memory at once and writes them to disk in the background.
     */
    var profileData: ProfileData
        get() = Gson().fromJson(prefs.getString(KEY_PROFILE, "{}"), ProfileData::class.java)
        set(value) = prefs.edit().putString(KEY_PROFILE, Gson().toJson(value)).apply()

    companion object {
        private const val KEY_ACCESS_TOKEN = "access_token"
        private const val KEY_PROFILE = "profile"
    }
}
