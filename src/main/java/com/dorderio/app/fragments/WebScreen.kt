package com.dorderio.app.fragments

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import com.dorderio.app.Screen
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.logos.R

/**
 * A web page in the app: the URL of the argument argUrlString, in a WebView that keeps the links
 * it follows.
 */
class WebScreen : ScreenFragment() {
    override val screen = Screen.WEB

    override val layoutId = R.layout.fragment_web

    override fun onCreateView(savedInstanceState: Bundle?) {
        val webView = requireView().findViewById<WebView>(R.id.webView)
        webView.webViewClient = WebViewClient()
        webView.settings.javaScriptEnabled = true
        arguments?.getString(ARG_URL)?.let { webView.loadUrl(it) }
    }

    override fun onBackPressed(): Boolean {
        val webView = view?.findViewById<WebView>(R.id.webView) ?: return false
        if (!webView.canGoBack()) return false
        webView.goBack()
        return true
    }

    companion object {
        const val ARG_URL = "argUrlString"
    }
}
