/*
 * Exposes read-only device facts from android.os.Build: a manufacturer-or-brand name match, plus
 * plain getters for manufacturer, brand, model, Android release string and SDK level.
 */
package com.ixtatia.broadcast.utils

import android.os.Build

object DeviceUtils {
    private const val TAG = "DeviceUtils"

    /**
     * Checks if the current device is manufactured by Huawei or a sub-brand like Honor.
     */
    fun isHuaweiDevice(): Boolean {
        val manufacturer = Build.MANUFACTURER
        val brand = Build.BRAND
        // Matching ignores case but needs the whole value, so a field with extra text around
        // either name does not match.
        return manufacturer.equals("Huawei", ignoreCase = true) ||
               manufacturer.equals("Honor", ignoreCase = true) ||
               brand.equals("Huawei", ignoreCase = true) ||
               brand.equals("Honor", ignoreCase = true)
    }

    fun getManufacturer(): String = Build.MANUFACTURER
    fun getBrand(): String = Build.BRAND
    fun getModel(): String = Build.MODEL
    fun getAndroidVersion(): String = Build.VERSION.RELEASE
    fun getSdkVersion(): Int = Build.VERSION.SDK_INT
}
