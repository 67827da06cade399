/*
 * Wraps one private preferences file of login state, with each value under its own fixed string
 * key. Every save opens its own editor and applies it, so several saves are several separate
 * writes. Per the web view client tests, the client fills the file from login and OAuth redirects.
 * ManageOAuth reads the code, the redirect URI and the OpenID state to build the authorization URL
 * and exchange the code. The launcher's logout removes only the two session entries.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.alvavex.svenbenny.whitelabelapplication.R;

/**
 * The login state that the web view captures: the session, the subscription counts and the OAuth
 * and OpenID details.
 */
public class LoginPreferences {
    /**
     * Public so that other code, such as the tests, can open the same file and compare its full
     * contents.
     */
    public static final String PREFS_NAME = "login_prefs";

    /**
     * Kept only to resolve the default redirect URI from resources.
     */
    private final Context mContext;
    private final SharedPreferences mPreferences;

    public LoginPreferences(Context context) {
        mContext = context;
        mPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void saveSessionTokenKey(String key) { mPreferences.edit().putString("session_token_key", key).apply(); }

    public void saveSessionToken(String token) { mPreferences.edit().putString("session_token", token).apply(); }

    public void removeSessionTokenKey() { mPreferences.edit().remove("session_token_key").apply(); }

    public void removeSessionToken() { mPreferences.edit().remove("session_token").apply(); }

    public void saveUserRole(String role) { mPreferences.edit().putString("user_role", role).apply(); }

    public void saveMibCount(int count) { mPreferences.edit().putInt("mib_count", count).apply(); }

    public void saveVerticalCount(int count) { mPreferences.edit().putInt("vertical_count", count).apply(); }

    public void saveMibPushesLeft(int count) { mPreferences.edit().putInt("mib_pushes_left", count).apply(); }

    public void saveTrialExpiryDate(long date) { mPreferences.edit().putLong("trial_expiry_date", date).apply(); }

    public void saveAdFrequencyCount(int count) { mPreferences.edit().putInt("ad_frequency_count", count).apply(); }

    public void saveExitLogin(boolean exit) { mPreferences.edit().putBoolean("exit_login", exit).apply(); }

    public void saveRevokeIssues(boolean revoke) { mPreferences.edit().putBoolean("revoke_issues", revoke).apply(); }

    public void saveOauthCode(String code) { mPreferences.edit().putString("oauth_code", code).apply(); }

    /**
     * Null until a redirect stores a code. ManageOAuth saves null after a successful exchange, and
     * putString with null removes the entry, so the getter returns null again.
     */
    public String getOauthCode() { return mPreferences.getString("oauth_code", null); }

    public void saveOauthExitLogin(boolean exit) { mPreferences.edit().putBoolean("oauth_exit_login", exit).apply(); }

    public void saveOpenIdOAuthStateFail(boolean fail) { mPreferences.edit().putBoolean("open_id_state_fail", fail).apply(); }

    public void saveOAuthRedirectUri(String uri) { mPreferences.edit().putString("oauth_redirect_uri", uri).apply(); }

    // The brand's redirect URI until ManageOAuth stores one; never empty, since every link is
    // matched against it as a prefix.
    public String getOAuthRedirectUri() {
        return mPreferences.getString("oauth_redirect_uri", mContext.getString(R.string.oauth_redirect_uri));
    }

    public void saveOpenIdOAuthEnabled(boolean enabled) { mPreferences.edit().putBoolean("open_id_enabled", enabled).apply(); }

    /**
     * False until saveOAuthDetails stores the brand's flag. ManageOAuth reads it to choose between
     * the OpenID token slot and the plain OAuth token slot.
     */
    public boolean getOpenIdOAuthEnabled() { return mPreferences.getBoolean("open_id_enabled", false); }

    public void saveOpenIdOAuthState(String state) { mPreferences.edit().putString("open_id_state", state).apply(); }

    /**
     * Null until saveOAuthDetails stores a random UUID, which is then sent as the state parameter.
     * Per the tests, a redirect with a different state sets the state-fail flag.
     */
    public String getOpenIdOAuthState() { return mPreferences.getString("open_id_state", null); }

    public void saveOpenIdOAuthLogOutUrl(String url) { mPreferences.edit().putString("open_id_logout_url", url).apply(); }

    public String getOpenIdOAuthLogOutUrl() { return mPreferences.getString("open_id_logout_url", null); }
}
