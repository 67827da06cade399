/*
 * Keeps two OAuth tokens as Gson JSON strings in a private preferences file, one under each key.
 * Every property access reads and parses the stored string again, so the next get sees a save at
 * once, with no cache in between. Saves and clearOAuth use apply, which updates the in-memory
 * preferences at once and writes to disk asynchronously.
 */
package com.alvavex.fulfillmentkit.apicontrol.preferences

import android.content.Context
import com.alvavex.fulfillmentkit.apicontrol.model.OAuthToken
import com.google.gson.Gson

/**
 * Stores the OAuth and OpenID tokens. With nothing stored, a token whose access_token is null.
 */
class SharedPrefManager private constructor(context: Context) {

    private val preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    val oAuth: OAuthToken
        get() = read(KEY_OAUTH)

    val openIdOAuth: OAuthToken
        get() = read(KEY_OPEN_ID_OAUTH)

    fun saveOAuth(token: OAuthToken) = preferences.edit().putString(KEY_OAUTH, Gson().toJson(token)).apply()

    fun saveOpenIdOAuth(token: OAuthToken) = preferences.edit().putString(KEY_OPEN_ID_OAUTH, Gson().toJson(token)).apply()

    fun clearOAuth() = preferences.edit().remove(KEY_OAUTH).remove(KEY_OPEN_ID_OAUTH).apply()

    /**
     * A missing key yields an empty OAuthToken, never null, so callers only need to test
     * access_token.
     */
    private fun read(key: String): OAuthToken =
            preferences.getString(key, null)?.let { Gson().fromJson(it, OAuthToken::class.java) } ?: OAuthToken()

    companion object {
        const val PREFS_NAME = "fulfillment_prefs"
        private const val KEY_OAUTH = "oauth"
        private const val KEY_OPEN_ID_OAUTH = "open_id_oauth"

        // Holds no state of its own beyond the preferences, so each call may make one.
        fun getInstance(context: Context) = SharedPrefManager(context.applicationContext)
    }
}
