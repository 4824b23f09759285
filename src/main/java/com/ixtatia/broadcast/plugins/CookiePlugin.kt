/*
 * Gives web content access to the WebView's shared CookieManager so it can set one cookie, read
 * one cookie's value, clear all cookies or flush cookies to storage. setCookie and clearCookies
 * reply from CookieManager completion callbacks, so their answers arrive later. getCookie and
 * syncCookies reply before returning, and any other method returns false.
 */
package com.ixtatia.broadcast.plugins

import android.webkit.CookieManager
import com.ixtatia.broadcast.WebAppInterface
import org.json.JSONObject

class CookiePlugin(private val bridge: WebAppInterface) : MBBPlugin {

    override fun handle(method: String, params: JSONObject, callbackId: String): Boolean {
        val cookieManager = CookieManager.getInstance()
        when (method) {
            "setCookie" -> {
                val url = params.optString("url")
                val name = params.optString("name")
                val value = params.optString("value")
                // An empty value is rejected, so this call cannot be used to blank an existing
                // cookie.
                if (url.isNotEmpty() && name.isNotEmpty() && value.isNotEmpty()) {
                    // The name "sid" with the value "42" becomes "sid=42; Path=/;". With no
                    // Expires or Max-Age set, it is a session cookie for the url's host. A false
                    // result from the callback becomes an error.
                    cookieManager.setCookie(url, "$name=$value; Path=/;") { success ->
                        if (success) {
                            bridge.sendSuccess(callbackId, true)
                        } else {
                            bridge.sendError(callbackId, "Failed to set cookie")
                        }
                    }
                } else {
                    bridge.sendError(callbackId, "Missing params")
                }
                return true
            }
            "getCookie" -> {
                val name = params.optString("name")
                val url = params.optString("url")
                if (url.isNotEmpty() && name.isNotEmpty()) {
                    // CookieManager returns every cookie for the url as one "a=1; b=2" string, or
                    // null when there are none.
                    val cookies = cookieManager.getCookie(url)
                    // contains is only a quick filter. The exact name match happens below, after
                    // splitting on ';' and then on the first '='. For example, "a=1; token=x=y"
                    // read with the name "token" yields the value "x=y". When no part matches, the
                    // reply is success with null, not an error.
                    if (cookies != null && cookies.contains(name)) {
                        val cookieParts = cookies.split(";")
                        for (part in cookieParts) {
                            val kv = part.trim().split("=", limit = 2)
                            if (kv.size >= 2 && kv[0] == name) {
                                val result = JSONObject().apply {
                                    put("name", name)
                                    put("value", kv[1])
                                }
                                bridge.sendSuccess(callbackId, result)
                                return true
                            }
                        }
                        bridge.sendSuccess(callbackId, null)
                    } else {
                        bridge.sendSuccess(callbackId, null)
                    }
                } else {
                    bridge.sendError(callbackId, "Missing name or url")
                }
                return true
            }
            "clearCookies" -> {
                // This removes cookies for every site, and success is reported whatever boolean
                // the callback receives.
                cookieManager.removeAllCookies { _ ->
                    bridge.sendSuccess(callbackId, true)
                }
                return true
            }
            "syncCookies" -> {
                // Writes cookies held in memory to persistent storage and then replies at once.
                cookieManager.flush()
                bridge.sendSuccess(callbackId, true)
                return true
            }
        }
        return false
    }
}
