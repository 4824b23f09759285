package com.ixtatia.broadcast

import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** Keeps every script the app evaluates in a WebView, in order (ShadowWebView keeps the last). */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: android.webkit.ValueCallback<String>?) {
        scripts.add(script)
        super.evaluateJavascript(script, callback)
    }
}

/**
 * Runs the web shell as a page uses it: WebViewActivity started by intent, bridge messages handed
 * to its MBBBridgeNative object, answers read back from the scripts the app evaluates.
 * Test classes using it need @Config(shadows = [RecordingWebView::class]).
 */
object Shell {
    fun start(url: String = "http://localhost/index.html", hideNaviBar: Boolean = false): ActivityController<WebViewActivity> {
        val intent = Intent(RuntimeEnvironment.getApplication(), WebViewActivity::class.java)
            .putExtra("extra_url", url)
            .putExtra("hide_navi_bar", hideNaviBar)
        return Robolectric.buildActivity(WebViewActivity::class.java, intent).setup()
    }

    fun webView(activity: WebViewActivity): WebView =
        activity.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as WebView

    fun bridge(activity: WebViewActivity): WebAppInterface =
        shadowOf(webView(activity)).getJavascriptInterface("MBBBridgeNative") as WebAppInterface

    /** Every script evaluated so far in the activity's WebView. */
    fun scripts(activity: WebViewActivity): List<String> =
        (org.robolectric.shadow.api.Shadow.extract<Any>(webView(activity)) as RecordingWebView).scripts

    /** Posts {"method", "data", "callbackId"} as a page does, then runs the main looper. */
    fun post(activity: WebViewActivity, method: String, data: String = "{}", callbackId: String = "cb") {
        val message = org.json.JSONObject().put("method", method).put("data", data).put("callbackId", callbackId)
        bridge(activity).postMessage(message.toString())
        idle()
    }

    /** The first evaluated script that answers callbackId, waiting up to timeoutMs for it. */
    fun answer(activity: WebViewActivity, callbackId: String = "cb", timeoutMs: Long = 10000): String =
        waitFor(timeoutMs) { scripts(activity).firstOrNull { it.contains("invokeCallback(\"$callbackId\"") || it.contains("window[\"$callbackId\"]") } }

    /** The JSON an answer or event script hands the page: its last argument. */
    fun payload(script: String) = org.json.JSONObject(script.substring(script.indexOf(", ") + 2, script.length - 1))

    /** Posts a message and gives its answer's JSON: {"status", "data" or "error"}. */
    fun call(activity: WebViewActivity, method: String, data: String = "{}"): org.json.JSONObject {
        val callbackId = "cb${scripts(activity).size}"
        post(activity, method, data, callbackId)
        return payload(answer(activity, callbackId))
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until check gives a value, failing after timeoutMs. */
    fun <T> waitFor(timeoutMs: Long = 10000, check: () -> T?): T {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            check()?.let { return it }
            if (System.currentTimeMillis() > end) throw AssertionError("timed out after $timeoutMs ms")
            Thread.sleep(20)
        }
    }
}

/** FileProvider keeps its roots from the first test's data dir; each test has its own. */
fun Shell.resetFileProvider() {
    val cache = androidx.core.content.FileProvider::class.java.getDeclaredField("sCache")
    cache.isAccessible = true
    (cache.get(null) as MutableMap<*, *>).clear()
}

/** The folder FileUtils keeps a URL's download in: the URL's MD5 in hex. */
fun Shell.md5(url: String): String =
    java.security.MessageDigest.getInstance("MD5").digest(url.toByteArray()).joinToString("") { "%02x".format(it) }
