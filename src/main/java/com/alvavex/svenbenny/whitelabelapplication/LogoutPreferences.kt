/*
 * Stores the config's logout flag and logout type in their own private preferences file, each save
 * applied separately. Saving a null type removes the entry.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.content.Context

/**
 * Whether the app config allows logging out, and how.
 */
class LogoutPreferences(context: Context) {

    private val preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun saveLogoutEnabled(enabled: Boolean) = preferences.edit().putBoolean("logout_enabled", enabled).apply()

    fun saveLogoutType(type: String?) = preferences.edit().putString("logout_type", type).apply()

    companion object {
        const val PREFS_NAME = "logout_prefs"
    }
}
