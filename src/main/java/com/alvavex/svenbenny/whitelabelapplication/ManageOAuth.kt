/*
 * Runs an authorization-code sign-in through one process-wide instance. checkOAuth returns at once
 * if either stored token has an access token. With no saved code, it builds the authorization URL
 * from the client id, redirect URI and state in LoginPreferences and loads it in the library web
 * view. Once the web view client has saved a code, it posts that code to the token endpoint and
 * stores the answer. saveOAuthDetails writes the redirect URI and state that checkOAuth reads.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.alvavex.fulfillmentkit.apicontrol.client.ApiClient
import com.alvavex.fulfillmentkit.apicontrol.model.OAuthToken
import com.alvavex.fulfillmentkit.apicontrol.preferences.SharedPrefManager
import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences
import java.util.UUID
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * OAuth and OpenID sign-in: the library's web view shows the authorization page, its
 * AlvavexWebViewClient keeps the code from the redirect, and the code is exchanged here for a token.
 */
class ManageOAuth private constructor() {

    /**
     * Reset to the application context on every getInstance call, so the shared instance never
     * keeps an activity.
     */
    private lateinit var context: Context
    /**
     * Kept between calls so that oAuthUrl can return it while no code is saved. It is cleared
     * after a successful exchange.
     */
    private var authorizationUrl: String? = null
    var isPauseState = false

    interface TokenApi {
        @FormUrlEncoded
        @POST("oauth/token")
        fun getToken(@Field("grant_type") grantType: String, @Field("code") code: String,
                     @Field("client_id") clientId: String, @Field("redirect_uri") redirectUri: String): Call<OAuthToken>
    }

    /** The authorization URL while a login is under way, else null. */
    fun oAuthUrl(): String? = if (LoginPreferences(context).oauthCode == null) authorizationUrl else null

    fun saveOAuthDetails() {
        val loginPreferences = LoginPreferences(context)
        loginPreferences.saveOAuthRedirectUri(context.getString(R.string.oauth_redirect_uri))
        loginPreferences.saveOpenIdOAuthEnabled(context.resources.getBoolean(R.bool.app_enable_open_id))
        // Each call stores a fresh random state that replaces the last one, so a redirect carrying
        // an older state no longer matches.
        loginPreferences.saveOpenIdOAuthState(UUID.randomUUID().toString())
        loginPreferences.saveOpenIdOAuthLogOutUrl(context.getString(R.string.openid_logout_url))
    }

    fun checkOAuth(activity: WhiteLabelActivity) {
        val sharedPrefManager = SharedPrefManager.getInstance(context)
        if (sharedPrefManager.oAuth.access_token != null || sharedPrefManager.openIdOAuth.access_token != null) {
            return
        }
        val loginPreferences = LoginPreferences(context)
        val code = loginPreferences.oauthCode
        // With no code yet, the login page loads and the redirect later stores a code. The next
        // checkOAuth call then does the exchange.
        if (code == null) {
            authorizationUrl = Uri.parse(context.getString(R.string.oauth_authorize_url)).buildUpon()
                    .appendQueryParameter("response_type", "code")
                    .appendQueryParameter("client_id", context.getString(R.string.oauth_client_id))
                    .appendQueryParameter("redirect_uri", loginPreferences.oAuthRedirectUri)
                    .appendQueryParameter("state", loginPreferences.openIdOAuthState)
                    .build().toString()
            activity.issuesFragment.webView.loadUrl(authorizationUrl!!)
            return
        }
        ApiClient.getClient(context.getString(R.string.fulfillment_base_url), context.getString(R.string.fulfillment_header))
                .create(TokenApi::class.java)
                .getToken("authorization_code", code, context.getString(R.string.oauth_client_id), loginPreferences.oAuthRedirectUri)
                .enqueue(object : Callback<OAuthToken> {
                    override fun onResponse(call: Call<OAuthToken>, response: Response<OAuthToken>) {
                        // A reply without a body, such as an error status, changes nothing, so the
                        // saved code is sent again on the next call.
                        val token = response.body() ?: return
                        Handler(Looper.getMainLooper()).post {
                            // The flag is read when the answer arrives: true stores the token
                            // under the OpenID key, false under the plain key.
                            if (loginPreferences.openIdOAuthEnabled) sharedPrefManager.saveOpenIdOAuth(token) else sharedPrefManager.saveOAuth(token)
                            // Putting null removes the entry, so oAuthUrl then returns null and
                            // later checks find the token and return early.
                            loginPreferences.saveOauthCode(null)
                            authorizationUrl = null
                            activity.showLogout()
                            activity.invalidateOptionsMenu()
                        }
                    }

                    override fun onFailure(call: Call<OAuthToken>, t: Throwable) = LogUtils.e(TAG, "Unable to exchange the OAuth code", t)
                })
    }

    companion object {
        private const val TAG = "ManageOAuth"
        private val instance = ManageOAuth()

        /**
         * Any context works here. The first call must come before the other methods, which read
         * the lateinit context.
         */
        fun getInstance(context: Context) = instance.also { it.context = context.applicationContext }
    }
}
