package com.ixtatia.broadcast.plugins

import android.content.pm.PackageManager
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

/**
 * Implementations return false for methods they do not know, so another plugin may try; handled
 * calls answer through callbackId.
 */
interface MBBPlugin {
    /**
     * Handles a method call from the WebView.
     * @param method The name of the method to call.
     * @param params The parameters passed from JavaScript.
     * @param callbackId The ID to use when sending the response back to the WebView.
     * @return true if the method was handled by this plugin, false otherwise.
     */
    @Throws(PackageManager.NameNotFoundException::class, IOException::class, JSONException::class)
    fun handle(method: String, params: JSONObject, callbackId: String): Boolean
}
