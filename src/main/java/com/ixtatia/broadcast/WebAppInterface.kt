/*
 * Bridges JavaScript running in a WebView to native plugins and sends their results back by
 * evaluating scripts in the page. postMessage parses a JSON message and works out its params and
 * callback id from either the DSBridge or the plain layout. It then offers the call to each plugin
 * in registration order until one claims it. Plugins reply through sendSuccess or sendError, which
 * choose the reply form based on whether the id was recorded as DSBridge. triggerEvent pushes
 * unsolicited events, and all WebView access is moved to the main dispatcher because
 * @JavascriptInterface calls arrive off the main thread.
 */
package com.ixtatia.broadcast

import android.content.Context
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView

import com.ixtatia.broadcast.plugins.AppManagerPlugin
import com.ixtatia.broadcast.plugins.CameraPlugin
import com.ixtatia.broadcast.plugins.CookiePlugin
import com.ixtatia.broadcast.plugins.DevicePlugin
import com.ixtatia.broadcast.plugins.FileSystemPlugin
import com.ixtatia.broadcast.plugins.MBBPlugin
import com.ixtatia.broadcast.plugins.NetworkPlugin

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

class WebAppInterface(
    val context: Context,
    private val webView: WebView,
    val mediaCapableActivity: BaseMediaActivity
) {
    private val TAG = "WebAppInterface"
    /**
     * Order matters: postMessage stops at the first plugin whose handle returns true.
     */
    private val plugins = ArrayList<MBBPlugin>()
    // Callback ids that arrived in DSBridge format and must be answered via window.<callbackId>(...)
    private val dsBridgeCallbacks = mutableMapOf<String, Boolean>()

    init {
        // Plugins get this instance in their constructors, so registration in init makes them
        // available before any JavaScript call can arrive.
        registerPlugins()
    }

    private fun registerPlugins() {
        plugins.add(DevicePlugin(this))
        plugins.add(AppManagerPlugin(this))
        plugins.add(NetworkPlugin(this))
        plugins.add(CookiePlugin(this))
        plugins.add(FileSystemPlugin(this))
        plugins.add(CameraPlugin(this))
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : MBBPlugin> getPlugin(pluginClass: Class<T>): T? {
        // Matches by isInstance, so a subclass also matches; returns the first match, or null if
        // none is registered.
        return plugins.find { pluginClass.isInstance(it) } as? T
    }

    @JavascriptInterface
    fun closeWebView() {
        Log.i(TAG, ">>> H5 CALLED closeWebView directly")
        val activity = mediaCapableActivity
        if (activity is WebViewActivity) {
             // Activity.finish must run on the main thread, not the JavaScript bridge thread.
             CoroutineScope(Dispatchers.Main).launch {
                activity.finish()
            }
        }
    }

    @JavascriptInterface
    fun postMessage(message: String) {
        Log.i(TAG, ">>> H5 CALLED postMessage: $message")
        try {
            // Malformed JSON throws here and ends in the outer catch, which only logs, so no reply
            // reaches the page.
            val root = JSONObject(message)
            val method = root.optString("method")
            val rawData = root.opt("data")
            
            var params = JSONObject()
            var callbackId = ""
            var isDSBridge = false

            // Example: data "{\"_dscbstub\":\"cb1\",\"data\":{\"a\":1}}" gives isDSBridge true,
            // callbackId "cb1" and params {"a":1}.
            if (rawData is String && rawData.isNotEmpty()) {
                try {
                    val parsedData = JSONObject(rawData)
                    // DSBridge wraps the callback stub and the payload inside "data"
                    if (parsedData.has("_dscbstub")) {
                        isDSBridge = true
                        callbackId = parsedData.optString("_dscbstub", "")
                        params = parsedData.optJSONObject("data") ?: JSONObject()
                        Log.d(TAG, "DSBridge format detected: method=$method, callbackStub=$callbackId")
                    } else {
                        params = parsedData
                        callbackId = root.optString("callbackId", "")
                    }
                } catch (e: Exception) {
                    // Non-JSON string data such as "hello" becomes {"data":"hello"}, and the
                    // callback id comes from the root.
                    params = JSONObject().put("data", rawData)
                    callbackId = root.optString("callbackId", "")
                }
            } else {
                // Used when data is missing, empty or not a string; the payload then comes from
                // the params field.
                params = when (val rawParams = root.opt("params")) {
                    is JSONObject -> rawParams
                    is String -> {
                        try {
                            // Text that does not start with "{", such as "[1,2]", is wrapped as
                            // {"data":"[1,2]"} rather than parsed.
                            if (rawParams.trim().startsWith("{")) {
                                JSONObject(rawParams)
                            } else {
                                JSONObject().put("data", rawParams)
                            }
                        } catch (e: Exception) {
                            JSONObject().put("data", rawParams)
                        }
                    }
                    else -> JSONObject()
                }
                callbackId = root.optString("callbackId", "")
            }

            // Recorded before dispatch so that a plugin replying synchronously inside handle
            // already finds the DSBridge entry.
            if (callbackId.isNotEmpty() && isDSBridge) {
                dsBridgeCallbacks[callbackId] = true
            }

            for (plugin in plugins) {
                if (plugin.handle(method, params, callbackId)) {
                    return
                }
            }

            Log.w(TAG, "Method not found: $method")
            // With an empty callbackId, sendError only logs, so the page gets no reply.
            sendError(callbackId, "Method not implemented: $method")

        } catch (e: Exception) {
            Log.e(TAG, "Error parsing message", e)
        }
    }

    fun sendSuccess(callbackId: String, result: Any?) {
        if (callbackId.isEmpty()) {
            Log.d(TAG, "sendSuccess skipped: callbackId is empty")
            return
        }
        
        // remove consumes the entry, so only the first reply for a DSBridge id uses the window[id]
        // form; later replies use MBBBridge.invokeCallback.
        if (dsBridgeCallbacks.remove(callbackId) == true) {
            // JSONObject.quote produces a JavaScript string literal, giving for example
            // window["cb1"]({"data":{...}}).
            val script = "javascript:window[${JSONObject.quote(callbackId)}](${formatDSBridgeResponse(result, null)})"
            runScript(script)
        } else {
            val script = "javascript:window.MBBBridge.invokeCallback(${JSONObject.quote(callbackId)}, ${formatResponse(result, null)})"
            runScript(script)
        }
    }

    fun sendError(callbackId: String, error: String) {
        if (callbackId.isEmpty()) {
            Log.d(TAG, "sendError skipped: callbackId is empty. Error: $error")
            return
        }
        
        if (dsBridgeCallbacks.remove(callbackId) == true) {
            val script = "javascript:window[${JSONObject.quote(callbackId)}](${formatDSBridgeResponse(null, error)})"
            runScript(script)
        } else {
            val script = "javascript:window.MBBBridge.invokeCallback(${JSONObject.quote(callbackId)}, ${formatResponse(null, error)})"
            runScript(script)
        }
    }

    fun triggerEvent(name: String, data: Any?) {
        val script = "javascript:window.MBBBridge.triggerEvent(${JSONObject.quote(name)}, ${formatResult(data)})"
        runScript(script)
    }

    private fun runScript(script: String) {
         // evaluateJavascript must be called on the main thread, and runScript is reached from
         // plugin code on other threads.
         CoroutineScope(Dispatchers.Main).launch {
             webView.evaluateJavascript(script, null)
         }
    }

    fun loadUrl(url: String) {
        CoroutineScope(Dispatchers.Main).launch {
            webView.loadUrl(url)
        }
    }

    suspend fun currentWebUrl(): String? {
        return withContext(Dispatchers.Main) {
            // url can be null, for example before a page has loaded; originalUrl is then tried.
            webView.url ?: webView.originalUrl
        }
    }

    suspend fun currentUserAgent(): String {
        return withContext(Dispatchers.Main) {
            // The caller gets "" instead of null when no user agent string is set.
            webView.settings.userAgentString ?: ""
        }
    }
    
    private fun formatResponse(data: Any?, error: String?): String {
        val json = JSONObject()
        if (error != null) {
            json.put("status", "error")
            json.put("error", error)
        } else {
            json.put("status", "success")
            // A null result still produces an object, for example {"status":"success","data":{}}.
            json.put("data", data ?: JSONObject())
        }
        return json.toString()
    }

    private fun formatDSBridgeResponse(data: Any?, error: String?): String {
        val json = JSONObject()
        if (error != null) {
            // The DSBridge error form always carries an explicit null data next to the error text.
            json.put("data", JSONObject.NULL)
            json.put("error", error)
        } else {
            json.put("data", data ?: JSONObject())
        }
        return json.toString()
    }
    
    private fun formatResult(result: Any?): String {
            // Strings are quoted and numbers and booleans are inlined. Any other type, including
            // JSONArray, is sent as its toString text quoted as a string.
            return when (result) {
                null -> "null"
                is String -> JSONObject.quote(result)
                is Boolean, is Number -> result.toString()
                is JSONObject -> result.toString()
                else -> JSONObject.quote(result.toString())
            }
    }
}
