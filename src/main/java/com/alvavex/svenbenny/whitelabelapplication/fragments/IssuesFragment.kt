/*
 * The fragment's whole view is one JavaScript-enabled web view, created in code, which routes
 * links through AlvavexWebViewClient and starts invisible. doUpdateLib formats the library URL
 * resource with the category number, so the view must have been created before it is called.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.fragment.app.Fragment
import com.alvavex.svenbenny.mibkit.utils.AlvavexWebViewClient
import com.alvavex.svenbenny.whitelabelapplication.R

/**
 * The library: the brand's library page in a web view, hidden until the app config is applied.
 */
class IssuesFragment : Fragment() {

    lateinit var webView: WebView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        webView = WebView(requireContext())
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = AlvavexWebViewClient(requireContext(), 0, -1, "library")
        webView.visibility = View.INVISIBLE
        return webView
    }

    fun doUpdateLib(category: Int) = webView.loadUrl(getString(R.string.library_url, category))
}
