/*
 * Runs the launcher. onCreate installs the library fragment, locks the orientation and shows a
 * progress dialog that cannot be canceled. It then binds to the fulfillment service, which starts
 * the config request, and registers on the default EventBus, so a posted LogOutEvent runs the same
 * logout as the menu item. Menu items follow the rssFeedShown and logoutShown flags, which
 * onPrepareOptionsMenu reads. Whoever changes a flag, as ManageOAuth does after a token exchange,
 * calls invalidateOptionsMenu to show the change. Other helpers report download and file state to
 * the library page by loading JavaScript URLs into its web view.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.app.AlertDialog
import android.app.DownloadManager
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import app.dialog.DismissListener
import com.alvavex.fulfillmentkit.apicontrol.preferences.SharedPrefManager
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.mibkit.model.LogOutEvent
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.serviceplus.pojos.AppConfig
import com.alvavex.svenbenny.whitelabelapplication.fragments.IssuesFragment
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import de.greenrobot.event.EventBus
import java.io.File
import org.json.JSONArray

/**
 * The launcher: the library, shown once the fulfillment service has delivered the app config.
 */
class WhiteLabelActivity : AlvaVexActivity() {

    var mFulfillmentBinder: FulfillmentService.FulfillmentBinder? = null
    var fulfillmentServiceBound = false
    var isFolderSectionEnabled = false
    var progressDialog: ProgressDialog? = null
    var mLogoutPreferences: LogoutPreferences? = null
    lateinit var fireBaseAuth: FirebaseAuth
    /**
     * Every page call goes through its lateinit webView, which throws if used before the fragment
     * has created its view.
     */
    val issuesFragment = IssuesFragment()
    var appConfig: AppConfig? = null
    /**
     * The same object is passed to bindService and unbindService, as unbinding requires.
     */
    private val fulfillmentServiceConnection = FulfillmentServiceConnection(this)
    private var rssFeedUrl: String? = null
    private var rssFeedShown = false
    private var logoutShown = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // commitNow runs the transaction synchronously instead of queueing it.
        supportFragmentManager.beginTransaction().replace(android.R.id.content, issuesFragment).commitNow()
        mLogoutPreferences = LogoutPreferences(this)
        fireBaseAuth = FirebaseAuth.getInstance()
        val singleIssueApp = resources.getBoolean(R.bool.single_issue_app)
        // These are static companion flags, shared by every instance for the life of the process.
        // A single-issue build sets only its own flavor's flag, and any other flavor sets neither.
        isSingleIssueAppGoogle = singleIssueApp && BuildConfig.FLAVOR == "google"
        isSingleIssueAppAmazon = singleIssueApp && BuildConfig.FLAVOR == "amazon"
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
        // Stays up until something dismisses it through progressDialog, since the user cannot
        // cancel it.
        progressDialog = ProgressDialog.show(this, "", getString(R.string.loading_data_dialog), true, false)
        bindService(Intent(this, FulfillmentService::class.java), fulfillmentServiceConnection, Context.BIND_AUTO_CREATE)
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        // Unbinding lets the auto-created service stop once no client is bound, and stopping tells
        // its UI listeners.
        unbindService(fulfillmentServiceConnection)
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // The flag lives on the shared ManageOAuth instance, so it outlives this activity.
        ManageOAuth.getInstance(this).isPauseState = true
    }

    override fun onResume() {
        super.onResume()
        ManageOAuth.getInstance(this).isPauseState = false
    }

    /** The config, or null when the request failed. */
    fun appConfigReceived(config: AppConfig?) {
        appConfig = config
    }

    fun saveFolderSectionEnabledState(enabled: Boolean) =
            getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putBoolean(FOLDER_SECTION_ENABLED, enabled).apply()

    /**
     * Only sets the flag; the item appears after the next menu invalidation.
     */
    fun showRSSFeed() {
        rssFeedShown = true
    }

    fun setRSSFeedURL(url: String?) {
        rssFeedUrl = url
    }

    fun showLogout() {
        logoutShown = true
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        menu.findItem(R.id.rss_feed).isVisible = rssFeedShown
        menu.findItem(R.id.logout).isVisible = logoutShown
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.rss_feed -> issuesFragment.webView.loadUrl(rssFeedUrl!!)
            R.id.logout -> logout()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    // AlvavexWebViewClient posts a LogOutEvent when the server reports the account deleted.
    fun onEventMainThread(event: LogOutEvent) = logout()

    private fun logout() {
        // Removes the session entries, both stored tokens and the Firebase sign-in, while the
        // other login entries stay. The menu is then refreshed without the logout item.
        val loginPreferences = LoginPreferences(this)
        loginPreferences.removeSessionToken()
        loginPreferences.removeSessionTokenKey()
        SharedPrefManager.getInstance(this).clearOAuth()
        fireBaseAuth.signOut()
        logoutShown = false
        invalidateOptionsMenu()
    }

    /** Opens the category chooser, whose setup button loads the chosen category in the library. */
    fun checkStartIn() {
        // Copied into an ArrayList because the bundle's string-list extra takes one.
        val categories = ArrayList(resources.getStringArray(R.array.brand_categories).asList())
        val chooser = FullScreenBrandImageOnLibrary.newInstance()
        chooser.arguments = Bundle().apply { putStringArrayList(FullScreenBrandImageOnLibrary.CATEGORIES_DATA, categories) }
        chooser.updateCategories(categories, issuesFragment)
        chooser.show(supportFragmentManager, FullScreenBrandImageOnLibrary.FRAG_NAME)
    }

    fun checkSingleIssueForStartIn() {
        val preferences = getSharedPreferences(FullScreenBrandImageOnLibrary.BRAND_CATEGORY_PREF, MODE_PRIVATE)
        // A single-issue build or a saved category goes straight to the library; otherwise the
        // chooser opens. For example, a saved 2 loads the library URL formatted with 2, and a
        // single-issue build with nothing saved uses 0.
        if (isSingleIssueAppGoogle || isSingleIssueAppAmazon || preferences.contains(FullScreenBrandImageOnLibrary.CATEGORY_NUMBER_PREF)) {
            issuesFragment.doUpdateLib(preferences.getInt(FullScreenBrandImageOnLibrary.CATEGORY_NUMBER_PREF, 0))
        } else {
            checkStartIn()
        }
    }

    fun unlockScreenOrientation() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
    }

    /** Counts launches, and asks for a review at the config's launch; 0 never asks. */
    fun checkRateReviewPop(config: AppConfig) {
        val preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        // Counts this launch before comparing. With a configured 3, for example, the dialog shows
        // on the third call only, since the count keeps rising past it.
        val launches = preferences.getInt(LAUNCH_COUNT, 0) + 1
        preferences.edit().putInt(LAUNCH_COUNT, launches).apply()
        if (config.rateReviewLaunchCount != 0 && launches == config.rateReviewLaunchCount) {
            AlertDialog.Builder(this)
                    .setMessage(R.string.rate_review_message)
                    .setPositiveButton(R.string.rate_review_yes) { _, _ ->
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
                    }
                    .setNegativeButton(R.string.rate_review_no, DismissListener.instance)
                    .show()
        }
    }

    /** Tells the library page which of this app's downloads DownloadManager reports finished. */
    fun checkPendingDownloadComplete() {
        val finished = JSONArray()
        val downloadManager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
        // A null cursor leaves the array empty. The titles go into the script as a JSON array
        // literal, such as onDownloadsCompleted(["a","b"]).
        downloadManager.query(DownloadManager.Query().setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL))?.use {
            while (it.moveToNext()) finished.put(it.getString(it.getColumnIndexOrThrow(DownloadManager.COLUMN_TITLE)))
        }
        issuesFragment.webView.loadUrl("javascript:onDownloadsCompleted($finished)")
    }

    /** Tells the library page which issues lie in the app's mibs folder. */
    fun checkForDownloadedMibs() {
        // A missing folder yields an empty array, and names are sorted so the page always gets
        // them in the same order.
        val mibs = File(filesDir, MIBS_FOLDER).list()?.sorted() ?: emptyList()
        issuesFragment.webView.loadUrl("javascript:onDownloadedMibs(${JSONArray(mibs)})")
    }

    /**
     * Logs the standard app_open event with no parameters.
     */
    fun initAnalytics() = FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.APP_OPEN, null)

    fun showLiveWindows() {
        // Reveals the web view, which IssuesFragment creates invisible.
        issuesFragment.webView.visibility = View.VISIBLE
    }

    companion object {
        const val PREFS_NAME = "white_label_prefs"
        const val FOLDER_SECTION_ENABLED = "folder_section_enabled"
        const val LAUNCH_COUNT = "launch_count"
        const val MIBS_FOLDER = "mibs"
        var isRSSFeedEnabled = false
        var isSingleIssueAppGoogle = false
        var isSingleIssueAppAmazon = false
    }
}
