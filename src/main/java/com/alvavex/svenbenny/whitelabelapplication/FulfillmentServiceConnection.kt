/*
 * Handles binding to the fulfillment service by storing the binder on the activity and applying
 * the service's app config to the activity's state and UI. If the service already holds a config,
 * it is applied at once. Otherwise a UI listener and a self-removing config listener are
 * registered, and the same setup runs when the result arrives. Applying a config persists the
 * folder-section state, may start the OAuth check, shows either the RSS feed or a logout option,
 * refreshes the menu, downloads, analytics and live windows, decides on start-in, saves logout
 * settings, dismisses the progress dialog and checks for the rate-review prompt. On disconnect,
 * the binder and the bound flag are reset.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import android.widget.Toast
import com.alvavex.fulfillmentkit.apicontrol.preferences.SharedPrefManager
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.serviceplus.Listeners
import com.alvavex.svenbenny.serviceplus.pojos.AppConfig

/**
 * Returns nothing and keeps no state of its own; every result is written straight into fields and
 * companion fields of the held activity.
 */
class FulfillmentServiceConnection(private val whiteLabelActivity: WhiteLabelActivity) : ServiceConnection {

    override fun onServiceConnected(name: ComponentName, service: IBinder) {
        // The cast requires the bound service to hand back a FulfillmentService.FulfillmentBinder;
        // any other binder type throws ClassCastException here.
        whiteLabelActivity.mFulfillmentBinder = service as FulfillmentService.FulfillmentBinder
        whiteLabelActivity.fulfillmentServiceBound = true
        // This branch relies on mAppConfig being non-null whenever isAppConfigReceived is true,
        // because it is unwrapped with !! throughout.
        if (whiteLabelActivity.mFulfillmentBinder!!.service.isAppConfigReceived) {
            whiteLabelActivity.appConfigReceived(whiteLabelActivity.mFulfillmentBinder!!.service.mAppConfig!!)
            whiteLabelActivity.isFolderSectionEnabled = whiteLabelActivity.mFulfillmentBinder!!.service.mAppConfig!!.isFolderSectionEnabled
            whiteLabelActivity.saveFolderSectionEnabledState(whiteLabelActivity.isFolderSectionEnabled)
            // The OAuth flow starts only if OAuth or OpenID is enabled in resources, no OAuth URL
            // is stored yet, the manager is not paused, and the pull-to-refresh flag is clear;
            // saveOAuthDetails runs before checkOAuth.
            if (whiteLabelActivity.resources.getBoolean(R.bool.app_enable_oauth) || whiteLabelActivity.resources.getBoolean(R.bool.app_enable_open_id)) {
                if (ManageOAuth.getInstance(whiteLabelActivity.applicationContext).oAuthUrl() == null) {
                    if (!ManageOAuth.getInstance(whiteLabelActivity.applicationContext).isPauseState && !AlvaVexActivity.PULLTOREFRESH_CALLED) {
                        ManageOAuth.getInstance(whiteLabelActivity.applicationContext).saveOAuthDetails()
                        ManageOAuth.getInstance(whiteLabelActivity.applicationContext).checkOAuth(whiteLabelActivity)
                    }
                }
            }
            // isRSSFeedEnabled is a companion field, so every WhiteLabelActivity instance shares
            // it. In the chain below, RSS takes priority: for example, with RSS on and a Firebase
            // user signed in, only showRSSFeed runs and showLogout is skipped.
            WhiteLabelActivity.isRSSFeedEnabled = whiteLabelActivity.mFulfillmentBinder!!.service.mAppConfig!!.isRssFeedEnabled
            if (WhiteLabelActivity.isRSSFeedEnabled) {
                whiteLabelActivity.showRSSFeed()
                whiteLabelActivity.setRSSFeedURL(whiteLabelActivity.mFulfillmentBinder!!.service.mAppConfig!!.rssFeedUrl)
            } else if (whiteLabelActivity.resources.getBoolean(R.bool.fcm_json_enabled) && whiteLabelActivity.resources.getBoolean(R.bool.brand_enable_social_sign_in)
                    && (whiteLabelActivity.resources.getBoolean(R.bool.enable_facebook_sign_in) || whiteLabelActivity.resources.getBoolean(R.bool.enable_google_sign_in) || whiteLabelActivity.resources.getBoolean(R.bool.enable_twitter_sign_in))) {
                // On the social sign-in path, logout is offered only when Firebase reports a
                // signed-in user.
                if (whiteLabelActivity.fireBaseAuth.currentUser != null) {
                    whiteLabelActivity.showLogout()
                }
            } else if (whiteLabelActivity.resources.getBoolean(R.bool.app_enable_oauth) || whiteLabelActivity.resources.getBoolean(R.bool.app_enable_open_id)) {
                // The OAuth token is checked before the OpenID token, and a non-null value in
                // either one shows logout once.
                if (SharedPrefManager.getInstance(whiteLabelActivity.applicationContext).oAuth.access_token != null) {
                    whiteLabelActivity.showLogout()
                } else if (SharedPrefManager.getInstance(whiteLabelActivity.applicationContext).openIdOAuth.access_token != null) {
                    whiteLabelActivity.showLogout()
                }
            }
            // The menu is rebuilt only after the RSS and logout choices above have been made.
            whiteLabelActivity.invalidateOptionsMenu()
            whiteLabelActivity.checkPendingDownloadComplete()
            whiteLabelActivity.checkForDownloadedMibs()
            whiteLabelActivity.initAnalytics()
            whiteLabelActivity.showLiveWindows()
            // As when the config arrives later: with the every-launch flag on, checkStartIn runs
            // unless the app is a single-issue Amazon or Google app.
            if (!whiteLabelActivity.applicationContext.resources.getBoolean(R.bool.should_show_at_every_launch)) {
                whiteLabelActivity.checkSingleIssueForStartIn()
            } else if (!WhiteLabelActivity.isSingleIssueAppAmazon && !WhiteLabelActivity.isSingleIssueAppGoogle) {
                whiteLabelActivity.checkStartIn()
            }
            if (whiteLabelActivity.mFulfillmentBinder!!.service.mAppConfig != null) {
                // mLogoutPreferences must be set before the service connects, because the !!
                // throws if it is null.
                whiteLabelActivity.mLogoutPreferences!!.saveLogoutEnabled(whiteLabelActivity.mFulfillmentBinder!!.service.mAppConfig!!.isLogoutEnabled)
                whiteLabelActivity.mLogoutPreferences!!.saveLogoutType(whiteLabelActivity.mFulfillmentBinder!!.service.mAppConfig!!.logoutType)
            }
            // The orientation unlock is paired with the dialog dismissal, so it happens only if
            // the dialog was actually showing.
            if (whiteLabelActivity.progressDialog != null && whiteLabelActivity.progressDialog!!.isShowing) {
                whiteLabelActivity.progressDialog!!.dismiss()
                whiteLabelActivity.unlockScreenOrientation()
            }
            // On this path the rate-review check runs last. Because the safe-call chain ends in
            // !!, a null binder, service or config throws here.
            whiteLabelActivity.checkRateReviewPop(whiteLabelActivity.mFulfillmentBinder?.service?.mAppConfig!!)
        } else {
            // No config is available yet, so all setup is deferred to the listener's onResult. The
            // UI listener wraps this connection.
            whiteLabelActivity.mFulfillmentBinder!!.service.addUIListener(UiListener(this))
            whiteLabelActivity.mFulfillmentBinder!!.service.addAppConfigRequestListener(object : Listeners.AppConfigRequestListener {

                // appConfigReceived is called even when appConfig is null. Removing the listener
                // afterwards makes it fire once, so a later result does not repeat the setup.
                override fun onResult(appConfig: AppConfig?) {
                    whiteLabelActivity.appConfigReceived(appConfig)
                    whiteLabelActivity.mFulfillmentBinder!!.service.removeAppConfigRequestListener(this)
                    if (appConfig != null) {

                        // Unlike the immediate path, the rate-review check runs before any other
                        // setup here.
                        whiteLabelActivity.checkRateReviewPop(appConfig)

                        // The folder state is read from the service's mAppConfig rather than from
                        // the appConfig argument, so the service must have stored the config
                        // before it calls onResult.
                        whiteLabelActivity.isFolderSectionEnabled = whiteLabelActivity.mFulfillmentBinder!!.service.mAppConfig!!.isFolderSectionEnabled
                        whiteLabelActivity.saveFolderSectionEnabledState(whiteLabelActivity.isFolderSectionEnabled)
                        if (whiteLabelActivity.resources.getBoolean(R.bool.app_enable_oauth) || whiteLabelActivity.resources.getBoolean(R.bool.app_enable_open_id)) {
                            if (ManageOAuth.getInstance(whiteLabelActivity.applicationContext).oAuthUrl() == null) {
                                if (!ManageOAuth.getInstance(whiteLabelActivity.applicationContext).isPauseState && !AlvaVexActivity.PULLTOREFRESH_CALLED) {
                                    ManageOAuth.getInstance(whiteLabelActivity.applicationContext).saveOAuthDetails()
                                    ManageOAuth.getInstance(whiteLabelActivity.applicationContext).checkOAuth(whiteLabelActivity)
                                }
                            }
                        }
                        // The RSS and logout choice uses the same priority as the immediate path,
                        // but it reads from the appConfig argument.
                        WhiteLabelActivity.isRSSFeedEnabled = appConfig.isRssFeedEnabled
                        if (WhiteLabelActivity.isRSSFeedEnabled) {
                            whiteLabelActivity.showRSSFeed()
                            whiteLabelActivity.setRSSFeedURL(appConfig.rssFeedUrl)
                        } else if (whiteLabelActivity.resources.getBoolean(R.bool.fcm_json_enabled) && whiteLabelActivity.resources.getBoolean(R.bool.brand_enable_social_sign_in)
                                && (whiteLabelActivity.resources.getBoolean(R.bool.enable_facebook_sign_in) || whiteLabelActivity.resources.getBoolean(R.bool.enable_google_sign_in) || whiteLabelActivity.resources.getBoolean(R.bool.enable_twitter_sign_in))) {
                            if (whiteLabelActivity.fireBaseAuth.currentUser != null) {
                                whiteLabelActivity.showLogout()
                            }
                        } else if (whiteLabelActivity.resources.getBoolean(R.bool.app_enable_oauth) || whiteLabelActivity.resources.getBoolean(R.bool.app_enable_open_id)) {
                            if (SharedPrefManager.getInstance(whiteLabelActivity.applicationContext).oAuth.access_token != null) {
                                whiteLabelActivity.showLogout()
                            } else if (SharedPrefManager.getInstance(whiteLabelActivity.applicationContext).openIdOAuth.access_token != null) {
                                whiteLabelActivity.showLogout()
                            }
                        }
                        whiteLabelActivity.invalidateOptionsMenu()
                        whiteLabelActivity.checkPendingDownloadComplete()
                        whiteLabelActivity.checkForDownloadedMibs()
                        whiteLabelActivity.initAnalytics()
                        whiteLabelActivity.showLiveWindows()
                        // This applies the same start-in rule as the immediate path, written as
                        // nested ifs: with the every-launch flag on, single-issue Amazon or Google
                        // apps skip checkStartIn.
                        if (whiteLabelActivity.applicationContext.resources.getBoolean(R.bool.should_show_at_every_launch)) {
                            if (!WhiteLabelActivity.isSingleIssueAppAmazon && !WhiteLabelActivity.isSingleIssueAppGoogle) {
                                whiteLabelActivity.checkStartIn()
                            }
                        } else {
                            whiteLabelActivity.checkSingleIssueForStartIn()
                        }
                        // The logout settings are read from the service's mAppConfig again, not
                        // from appConfig.
                        if (whiteLabelActivity.mFulfillmentBinder!!.service.mAppConfig != null) {
                            whiteLabelActivity.mLogoutPreferences!!.saveLogoutEnabled(whiteLabelActivity.mFulfillmentBinder!!.service.mAppConfig!!.isLogoutEnabled)
                            whiteLabelActivity.mLogoutPreferences!!.saveLogoutType(whiteLabelActivity.mFulfillmentBinder!!.service.mAppConfig!!.logoutType)
                        }
                        if (whiteLabelActivity.progressDialog != null && whiteLabelActivity.progressDialog!!.isShowing) {
                            whiteLabelActivity.progressDialog!!.dismiss()
                            whiteLabelActivity.unlockScreenOrientation()
                        }
                    } else {
                        // When no config arrives, the dialog is dismissed and a toast is shown.
                        // Only checkSingleIssueForStartIn can run, and only when the every-launch
                        // flag is off. RSS, logout, analytics, folder and rate-review setup are
                        // all skipped.
                        if (whiteLabelActivity.progressDialog != null && whiteLabelActivity.progressDialog!!.isShowing) {
                            whiteLabelActivity.progressDialog!!.dismiss()
                            whiteLabelActivity.unlockScreenOrientation()
                        }
                        Toast.makeText(whiteLabelActivity.applicationContext, R.string.unable_to_fetch_appconfig, Toast.LENGTH_LONG).show()
                        if (!whiteLabelActivity.applicationContext.resources.getBoolean(R.bool.should_show_at_every_launch)) {
                            whiteLabelActivity.checkSingleIssueForStartIn()
                        }
                    }
                }
            })
        }
    }

    /**
     * Android calls this when the service connection is lost, not on unbindService. Clearing the
     * binder makes later !! accesses on it throw rather than reach a dead service.
     */
    override fun onServiceDisconnected(name: ComponentName) {
        whiteLabelActivity.mFulfillmentBinder = null
        whiteLabelActivity.fulfillmentServiceBound = false
    }
}
