/*
 * Robolectric tests for WhiteLabelActivity against a MockWebServer on the configured base URL's
 * port. launch binds the service first and serves the config afterwards. launchWithConfigReceived
 * lets the service finish fetching before the activity starts. The tests check preferences, the
 * category chooser, menu items, the library web view, logout and the OAuth code exchange.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.core.view.children
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.alvavex.fulfillmentkit.apicontrol.model.OAuthToken
import com.alvavex.fulfillmentkit.apicontrol.preferences.SharedPrefManager
import com.alvavex.svenbenny.mibkit.model.LogOutEvent
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences
import de.greenrobot.event.EventBus
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WhiteLabelActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    /**
     * The tests below check each flag: folder_section_enabled and the logout pair in preferences,
     * and rss_feed_enabled through the RSS menu item.
     */
    private val config = """{"folder_section_enabled":true,"rss_feed_enabled":true,"rss_feed_url":"http://localhost/rss","logout_enabled":true,"logout_type":"session"}"""

    @Before
    fun startServer() = server.start(Uri.parse(app.getString(R.string.fulfillment_base_url)).port)

    @After
    fun stopServer() = server.shutdown()

    /** Launches the app, and serves the config once the activity has bound the service. */
    private fun launch(response: MockResponse = MockResponse().setBody(config)): WhiteLabelActivity {
        Host.startService()
        val activity = Host.launch().get()
        assertTrue(activity.fulfillmentServiceBound)
        server.enqueue(response)
        Host.idleUntil { !activity.progressDialog!!.isShowing }
        return activity
    }

    private fun launchWithConfigReceived(body: String) = Host.startService().let { service ->
        server.enqueue(MockResponse().setBody(body))
        // This waits on the service's own flag, so the config is already received when Host.launch
        // starts the activity.
        Host.idleUntil { service.isAppConfigReceived }
        Host.launch().get()
    }

    private fun chooser(activity: WhiteLabelActivity) =
            activity.supportFragmentManager.findFragmentByTag(FullScreenBrandImageOnLibrary.FRAG_NAME) as DialogFragment

    private fun menuItemVisible(activity: WhiteLabelActivity, id: Int) = shadowOf(activity).optionsMenu.findItem(id).isVisible

    private fun libraryUrl(activity: WhiteLabelActivity) = shadowOf(activity.issuesFragment.webView).lastLoadedUrl

    @Test
    fun startAppliesTheConfigAndOpensTheChooser() {
        val activity = launch()
        assertFalse(activity.progressDialog!!.isShowing)
        // Mode 0 is MODE_PRIVATE. The read defaults to false, so true shows that the config value
        // was written.
        assertTrue(app.getSharedPreferences(WhiteLabelActivity.PREFS_NAME, 0).getBoolean(WhiteLabelActivity.FOLDER_SECTION_ENABLED, false))
        // The whole map is compared, so the logout prefs must hold exactly the two logout keys
        // copied from the config.
        assertEquals(mapOf("logout_enabled" to true, "logout_type" to "session"), app.getSharedPreferences(LogoutPreferences.PREFS_NAME, 0).all)
        val rows = chooser(activity).requireView().requireViewById<RecyclerView>(R.id.recyclerview_setup).children
        // The config names no categories, so these three labels do not come from its body.
        assertEquals(listOf("News", "Sports", "Lifestyle"), rows.map { it.requireViewById<TextView>(R.id.recy_dialog_txt).text.toString() }.toList())
        chooser(activity).requireDialog().onBackPressed()
        // Back on the chooser dialog finishes the whole activity, not just the dialog.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun configIsAppliedAlikeBeforeAndAfterTheBind() {
        // Category 4 is stored beforehand, so library_url formatted with 4 is the expected load in
        // both launches.
        app.getSharedPreferences(FullScreenBrandImageOnLibrary.BRAND_CATEGORY_PREF, 0).edit().putInt(FullScreenBrandImageOnLibrary.CATEGORY_NUMBER_PREF, 4).commit()
        // One launch gets the config after the bind, the other before it, and both must end in the
        // same state.
        for (activity in listOf(launch(), launchWithConfigReceived(config))) {
            assertFalse(activity.progressDialog!!.isShowing)
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.requestedOrientation)
            assertTrue(menuItemVisible(activity, R.id.rss_feed))
            assertEquals(View.VISIBLE, activity.issuesFragment.webView.visibility)
            assertEquals(app.getString(R.string.library_url, 4), libraryUrl(activity))
        }
    }

    @Test
    fun failedConfigShowsAToastAndDismissesTheDialog() {
        // The progress dialog must close even after a 500, or the check below fails once launch's
        // wait times out.
        val activity = launch(MockResponse().setResponseCode(500))
        assertFalse(activity.progressDialog!!.isShowing)
        assertEquals(app.getString(R.string.unable_to_fetch_appconfig), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun serviceStopDropsTheBinder() {
        val service = Host.startService()
        val activity = Host.launch().get()
        // Only the service is destroyed, and the activity's binder and bound flag must still be
        // cleared.
        service.onDestroy()
        assertNull(activity.mFulfillmentBinder)
        assertFalse(activity.fulfillmentServiceBound)
    }

    @Test
    fun chooserSetsUpTheChosenCategory() {
        val activity = launch()
        val view = chooser(activity).requireView()
        val setup = view.requireViewById<View>(R.id.next_btn_setup)
        val spinner = view.requireViewById<View>(R.id.view_spinner)
        // Each click on the category control toggles the spinner: the first hides it, the second
        // shows it again.
        view.requireViewById<View>(R.id.brand_splash_category_spinner).performClick()
        assertEquals(View.GONE, spinner.visibility)
        view.requireViewById<View>(R.id.brand_splash_category_spinner).performClick()
        assertEquals(View.VISIBLE, spinner.visibility)

        assertEquals(View.GONE, setup.visibility)
        // Row 1 is Sports in the list checked above, yet it is stored as category 4, so category
        // numbers are not row positions.
        view.requireViewById<RecyclerView>(R.id.recyclerview_setup).getChildAt(1).performClick()
        assertEquals(View.VISIBLE, setup.visibility)
        setup.performClick()
        assertEquals(4, app.getSharedPreferences(FullScreenBrandImageOnLibrary.BRAND_CATEGORY_PREF, 0).getInt(FullScreenBrandImageOnLibrary.CATEGORY_NUMBER_PREF, 0))
        assertEquals(app.getString(R.string.library_url, 4), libraryUrl(activity))
    }

    @Test
    fun logOutEventClearsTheSessionAndTokens() {
        launch()
        // Both login tokens and both OAuth tokens are seeded, so the LogOutEvent has something to
        // clear.
        LoginPreferences(app).run { saveSessionToken("t"); saveSessionTokenKey("k") }
        SharedPrefManager.getInstance(app).run { saveOAuth(OAuthToken("a")); saveOpenIdOAuth(OAuthToken("o")) }
        // The checks follow the post with no looper idle, so the activity's handler has to run on
        // this thread during post.
        EventBus.getDefault().post(LogOutEvent())
        assertTrue(app.getSharedPreferences(LoginPreferences.PREFS_NAME, 0).all.isEmpty())
        assertEquals(listOf(null, null), SharedPrefManager.getInstance(app).run { listOf(oAuth.access_token, openIdOAuth.access_token) })
    }

    @Test
    fun oAuthLoadsTheLoginThenExchangesTheCapturedCode() {
        val activity = launch()
        val oAuth = ManageOAuth.getInstance(activity)
        oAuth.saveOAuthDetails()
        // With OAuth details saved and no token yet, checkOAuth loads the login page into the
        // library web view, and oAuthUrl reports that same URL.
        oAuth.checkOAuth(activity)
        val login = Uri.parse(libraryUrl(activity))
        assertEquals(login.toString(), oAuth.oAuthUrl())
        assertEquals(app.getString(R.string.oauth_redirect_uri), login.getQueryParameter("redirect_uri"))

        val webView = activity.issuesFragment.webView
        // The redirect to the redirect URI carries code c%2B1. Once the client takes the code,
        // oAuthUrl is cleared, and the second checkOAuth posts the code to the token endpoint.
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "${login.getQueryParameter("redirect_uri")}?code=c%2B1")
        assertNull(oAuth.oAuthUrl())
        server.enqueue(MockResponse().setBody("""{"access_token":"token"}"""))
        oAuth.checkOAuth(activity)
        Host.idleUntil { SharedPrefManager.getInstance(app).oAuth.access_token != null }
        assertEquals("token", SharedPrefManager.getInstance(app).oAuth.access_token)
        // The first request is launch's config fetch and the second is the token exchange, whose
        // form body keeps the code percent-encoded.
        server.takeRequest()
        assertTrue(server.takeRequest().body.readUtf8().contains("code=c%2B1"))
        assertTrue(menuItemVisible(activity, R.id.logout))
    }

    @Test
    fun rateReviewAsksAtTheConfiguredLaunchOnly() {
        // ProgressDialog is a subclass of AlertDialog, so it is filtered out, leaving only the
        // rating prompt.
        fun rateDialogs() = ShadowDialog.getShownDialogs().filter { it is AlertDialog && it !is ProgressDialog }
        // With rate_review_launch_count 2, the first launch shows no prompt and the second
        // Host.launch shows exactly one.
        launchWithConfigReceived("""{"rate_review_launch_count":2}""")
        assertTrue(rateDialogs().isEmpty())
        Host.launch()
        val dialog = rateDialogs().single() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // The negative button dismisses the dialog through a message on the main looper, so the
        // looper is idled before the check.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
    }
}
