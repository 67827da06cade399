/*
 * Robolectric tests that call AlvavexWebViewClient.shouldOverrideUrlLoading and onPageFinished
 * directly and check the side effects. These are events posted on the default EventBus, activities
 * started on the application, entries written to the login preferences file, and the URL last
 * loaded into the shadow web view. The class registers itself before each test and unregisters
 * after it, so events from one test never reach another.
 */
package com.alvavex.svenbenny.mibkit.utils

import android.content.Intent
import android.webkit.WebView
import com.alvavex.svenbenny.mibkit.events.InternalLinkEvent
import com.alvavex.svenbenny.mibkit.events.JumpEvent
import com.alvavex.svenbenny.mibkit.events.MediaEvent
import com.alvavex.svenbenny.mibkit.events.PopupEvent
import com.alvavex.svenbenny.mibkit.events.TriggerEvent
import com.alvavex.svenbenny.mibkit.model.LogOutEvent
import de.greenrobot.event.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AlvavexWebViewClientTest {

    private val app = RuntimeEnvironment.getApplication()
    private val webView = WebView(app)
    /**
     * Collects every posted event in order, plain strings included, because onEvent takes Any and
     * EventBus delivers to supertype subscribers.
     */
    private val events = ArrayList<Any>()
    /**
     * A getter, so each use returns the login preferences as they stand at that moment.
     */
    private val login get() = app.getSharedPreferences(LoginPreferences.PREFS_NAME, 0)

    fun onEvent(event: Any) {
        events += event
    }

    @Before
    fun register() = EventBus.getDefault().register(this)

    @After
    fun unregister() = EventBus.getDefault().unregister(this)

    // As IssuesFragment makes it, but at a page position, and optionally checking additional URLs.
    private fun open(url: String, checkAdditionalUrl: Int = 0) =
            AlvavexWebViewClient(app, checkAdditionalUrl, 5, "block").shouldOverrideUrlLoading(webView, url)

    private val lastLoaded get() = shadowOf(webView).lastLoadedUrl

    @Test
    fun customSchemeLinksPostEventsOrStartActivities() {
        // Six links in one pass, and the events arrive in the same order, one per link.
        listOf("popup://share/open", "popup://share", "media://42/play", "internal://issues/3", "jump://block7/page2", "trigger://t9").forEach { open(it) }
        (events[0] as PopupEvent).run { assertEquals(listOf("share", "open"), listOf(mPopup, mAction)) }
        assertNull((events[1] as PopupEvent).mAction)
        (events[2] as MediaEvent).run { assertEquals(listOf("42", "play"), listOf(mMediaId, mAction)) }
        assertEquals("issues/3", (events[3] as InternalLinkEvent).mDestination)
        assertEquals("/block7/page2", (events[4] as JumpEvent).mPath)
        assertEquals("t9", (events[5] as TriggerEvent).mTriggerId)

        // An openwindow link whose remainder is a full http URL opens it with ACTION_VIEW. Without
        // a scheme, as on the next call, nothing starts.
        open("openwindow://http://example.com/a")
        shadowOf(app).nextStartedActivity.run { assertEquals(listOf(Intent.ACTION_VIEW, "http://example.com/a"), listOf(action, dataString)) }
        open("openwindow://example.com")
        assertNull(shadowOf(app).nextStartedActivity)
        // A mailto link is rewritten as mailto: without the slashes and sent as ACTION_SENDTO
        // wrapped in a chooser.
        open("mailto://editor@example.com")
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.run { assertEquals(listOf(Intent.ACTION_SENDTO, "mailto:editor@example.com"), listOf(action, dataString)) }
    }

    @Test
    fun loginRedirectSavesWhatItsQueryHolds() {
        // k's value lands in session_token and its name in session_token_key. role, m, v, p, t and
        // a land in user_role, mib_count, vertical_count, mib_pushes_left, trial_expiry_date (as a
        // long) and ad_frequency_count. The unknown x is ignored, and exit_login is set true.
        open("alvavex://initialpage/login/?k=token&role=admin&x=y&m=3&v=2&p=1&t=123&a=4")
        assertEquals(mapOf("session_token_key" to "k", "session_token" to "token", "user_role" to "admin", "mib_count" to 3, "vertical_count" to 2,
                "mib_pushes_left" to 1, "trial_expiry_date" to 123L, "ad_frequency_count" to 4, "exit_login" to true), login.all)
        login.edit().clear().commit()
        // Parameters that are left out leave their entries absent rather than zeroed.
        open("alvavex://initialpage/login/?k=other&role=subscriber&x=y&m=5")
        assertEquals(mapOf("session_token_key" to "k", "session_token" to "other", "user_role" to "subscriber", "mib_count" to 5, "exit_login" to true), login.all)
        login.edit().clear().commit()
        // After a k with no value and then k=only, the file holds just what k=only gives.
        open("alvavex://initialpage/login/?k")
        open("alvavex://initialpage/login/?k=only")
        assertEquals(mapOf("session_token_key" to "k", "session_token" to "only", "exit_login" to true), login.all)
    }

    @Test
    fun oAuthRedirectSavesTheCodeAndChecksTheOpenIdState() {
        // A callback without a code, whether bare or carrying an error, stores nothing.
        open("whitelabel://oauth/callback")
        open("whitelabel://oauth/callback?error=access_denied")
        assertTrue(login.all.isEmpty())
        // The code is stored URL-decoded, so a%2Fb becomes a/b.
        open("whitelabel://oauth/callback?code=a%2Fb")
        assertEquals(mapOf("oauth_code" to "a/b", "oauth_exit_login" to true), login.all)

        // With OpenID on and state s1 stored, a forged or missing state loads the logout URL, sets
        // oauth_exit_login false and sets open_id_state_fail true. Only the matching s1 reverses
        // both.
        LoginPreferences(app).run { saveOpenIdOAuthEnabled(true); saveOpenIdOAuthState("s1"); saveOpenIdOAuthLogOutUrl("http://localhost/logout") }
        open("whitelabel://oauth/callback?code=c&state=forged")
        assertEquals("http://localhost/logout", lastLoaded)
        assertEquals(listOf(false, true), listOf(login.getBoolean("oauth_exit_login", true), login.getBoolean("open_id_state_fail", false)))
        // Reset so the next case shows that a missing state sets it false again.
        login.edit().putBoolean("oauth_exit_login", true).commit()
        open("whitelabel://oauth/callback?code=c")
        assertEquals(listOf(false, true), listOf(login.getBoolean("oauth_exit_login", true), login.getBoolean("open_id_state_fail", false)))
        open("whitelabel://oauth/callback?code=c&state=s1")
        assertEquals(listOf(true, false), listOf(login.getBoolean("oauth_exit_login", false), login.getBoolean("open_id_state_fail", true)))
    }

    @Test
    fun additionalUrlIsKeptAndDeletedAccountLogsOut() {
        // With checkAdditionalUrl set to 1, the URL is saved to the search preferences file and
        // also loaded.
        open("http://localhost/search?q=x", 1)
        assertEquals("http://localhost/search?q=x", app.getSharedPreferences(AlvavexWebViewClient.PREFS_PAN_AMERICANO_SEARCH_FILE, 0)
                .getString(AlvavexWebViewClient.PREFS_PAN_AMERICANO_SEARCHED_DATA, null))
        assertEquals("http://localhost/search?q=x", lastLoaded)

        LoginPreferences(app).run { saveSessionToken("t"); saveSessionTokenKey("k") }
        // A deleted=true query clears the whole login file and posts exactly one LogOutEvent, with
        // enable true.
        open("http://localhost/account?deleted=true", 1)
        assertTrue(login.all.isEmpty())
        assertTrue((events.single() as LogOutEvent).enable)
    }

    @Test
    fun ordinaryLinkLoadsAndReplacesThePagesUrl() {
        open("http://localhost/a")
        // The client is built with position 5 and name block, so its URL goes under the key
        // block-5, and the second load replaces the first.
        open("http://localhost/b")
        assertEquals("http://localhost/b", lastLoaded)
        assertEquals("http://localhost/b", AlvaVexSingletonManager.getInstance().urlList["block-5"])

        // A link ending in contact_brand_admin sets revoke_issues and posts the plain string
        // revokeIssues as the only event.
        open("http://localhost/contact_brand_admin")
        assertTrue(login.getBoolean("revoke_issues", false))
        assertEquals(listOf("revokeIssues"), events)
    }

    @Test
    fun finishedPageEntersTheSafeZone() {
        // A finished page is reported to the page itself by loading its safe-zone function with
        // true.
        AlvavexWebViewClient(app, 0, 5, "block").onPageFinished(webView, "http://localhost/a")
        assertEquals("javascript:onViewEnteredSafeZone(true)", lastLoaded)
    }
}
