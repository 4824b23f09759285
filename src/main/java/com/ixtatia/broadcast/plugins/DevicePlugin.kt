/*
 * Answers device queries from web content with the host window's safe-area insets or a description
 * of the device and app build. Both build a JSONObject and reply through bridge.sendSuccess before
 * returning, and any other method returns false.
 */
package com.ixtatia.broadcast.plugins

import android.os.Build
import android.provider.Settings
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.ixtatia.broadcast.WebAppInterface
import org.json.JSONObject

class DevicePlugin(private val bridge: WebAppInterface) : MBBPlugin {

    override fun handle(method: String, params: JSONObject, callbackId: String): Boolean {
        when (method) {
            "getSafeArea" -> {
                val density = bridge.context.resources.displayMetrics.density
                // rootInsets is null when the decor view has no insets yet, and then both values
                // fall back to 0.
                val rootInsets = ViewCompat.getRootWindowInsets(bridge.mediaCapableActivity.window.decorView)
                val insets = rootInsets?.getInsets(WindowInsetsCompat.Type.systemBars())
                val top = insets?.top ?: 0
                val bottom = insets?.bottom ?: 0
                // Insets are reported in dp
                val result = JSONObject().apply {
                    // Pixels are divided by density and rounded, so a top inset of 72 px at
                    // density 3.0 is sent as 24.
                    put("mbb_safe_area_top", Math.round(top / density))
                    put("mbb_safe_area_bottom", Math.round(bottom / density))
                }
                bridge.sendSuccess(callbackId, result)
                return true
            }
            "getDeviceInfo" -> {
                // A null ANDROID_ID is reported as "unknown".
                val deviceId = Settings.Secure.getString(bridge.context.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"
                val deviceInfo = JSONObject().apply {
                    put("deviceId", deviceId)
                    // The version name and the code come from this app's own package info, which
                    // is looked up once for each field.
                    put("appVersion", bridge.context.packageManager.getPackageInfo(bridge.context.packageName, 0).versionName)
                    put("build", bridge.context.packageManager.getPackageInfo(bridge.context.packageName, 0).versionCode)
                    put("platform", "android")
                    put("osVersion", Build.VERSION.RELEASE)
                    put("model", Build.MODEL)
                    put("isEmulator", isEmulator())
                }
                bridge.sendSuccess(callbackId, deviceInfo)
                return true
            }
        }
        return false
    }

    /**
     * Returns true when any one Build field carries one of these emulator markers. Because &&
     * binds tighter than ||, a BRAND starting with "generic" or "google" counts only together with
     * a DEVICE starting with "generic". A false result means only that none of these string checks
     * matched.
     */
    private fun isEmulator(): Boolean {
        return Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")
                || Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || Build.BRAND.startsWith("google") && Build.DEVICE.startsWith("generic")
                || "google_sdk" == Build.PRODUCT
    }
}
