/*
 * Launches the app once by hand and prints its state, asserting nothing. It starts the service,
 * launches the activity, and waits until the progress dialog closes. It then prints the titles of
 * the visible menu items, the chooser dialog's row labels and the library web view's last URL.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.core.view.children
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app under Robolectric and prints what the screen shows. Run by start.sh, beside the
 * fulfillment stand-in; surefire's default includes leave it out of the tests.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {

    @Test
    fun start() {
        // The service's binder is registered first, so that the activity's bind during launch can
        // receive it.
        Host.startService()
        val activity = Host.launch().get()
        Host.idleUntil { !activity.progressDialog!!.isShowing }
        println("Activity: ${activity.javaClass.simpleName}")
        println("Progress dialog showing: ${activity.progressDialog!!.isShowing}")
        val menu = shadowOf(activity).optionsMenu
        // A missing menu counts as size 0, so the line then prints an empty list.
        println("Menu: ${(0 until (menu?.size() ?: 0)).map { menu!!.getItem(it) }.filter { it.isVisible }.map { it.title }}")
        val chooser = activity.supportFragmentManager.findFragmentByTag(FullScreenBrandImageOnLibrary.FRAG_NAME)?.view
        val rows = chooser?.findViewById<RecyclerView>(R.id.recyclerview_setup)?.children
        println("Dialog rows: ${rows?.map { it.findViewById<TextView>(R.id.recy_dialog_txt)!!.text }?.toList()}")
        println("Library, last load: ${shadowOf(activity.issuesFragment.webView).lastLoadedUrl}")
    }
}
