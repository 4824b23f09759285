package com.ixtatia.broadcast

import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * The web shell: loads "extra_url" (or the home URL) and exposes the native plugins to the page
 * as MBBBridgeNative.
 */
class WebViewActivity : BaseMediaActivity() {

    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (intent.getBooleanExtra("hide_navi_bar", false)) {
            supportActionBar?.hide()
        }
        webView = WebView(this)
        setContentView(webView)
        configureWebViewSettings(webView)
        webAppInterface = WebAppInterface(this, webView, this)
        // Registered before loadUrl, so the object is already in place when the first page loads.
        webView.addJavascriptInterface(webAppInterface, "MBBBridgeNative")
        webView.webChromeClient = createWebChromeClient()
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                if (request?.url?.toString() == "mbb://closeWebView") {
                    finish()
                    return true
                }
                // Returning false lets the WebView load every other URL itself.
                return false
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                injectDSBridgeScript(view)
            }
        }
        webView.loadUrl(intent.getStringExtra("extra_url") ?: getString(R.string.home_url))
    }
}
