/*
 * Calls basic bridge methods on a started WebViewActivity through Shell.call and checks the JSON
 * each one answers. The answer carries a "status", "data" or "error" field, depending on the
 * method and on whether the call failed. Side effects are then checked through Robolectric: the
 * latest toast, the next started activity, isFinishing, and files in the cache directory.
 * RecordingWebView is installed as a shadow for every test.
 */
package com.ixtatia.broadcast.plugins

import android.content.Intent
import com.ixtatia.broadcast.RecordingWebView
import com.ixtatia.broadcast.Shell
import com.ixtatia.broadcast.WebViewActivity
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class BasicPluginsTest {


    @Test
    fun deviceInfoAndSafeArea() {
        // Shell.start().get() gives the activity that hosts the bridge, and every call goes to it.
        val activity = Shell.start().get()
        val info = Shell.call(activity, "getDeviceInfo").getJSONObject("data")
        assertEquals("android", info.getString("platform"))
        assertEquals("1.0", info.getString("appVersion"))
        assertEquals(1, info.getInt("build"))
        val area = Shell.call(activity, "getSafeArea").getJSONObject("data")
        // Only the presence of both keys is checked, not their values.
        assertTrue(area.has("mbb_safe_area_top") && area.has("mbb_safe_area_bottom"))
    }

    @Test
    fun appManagerToastExternalUrlPushHandlerAndClose() {
        val activity = Shell.start().get()
        assertEquals("success", Shell.call(activity, "showToast", """{"message":"Saved"}""").getString("status"))
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())

        assertEquals("success", Shell.call(activity, "openExternalURL", """{"url":"https://example.com/help"}""").getString("status"))
        // openExternalURL starts an ACTION_VIEW intent whose data is the given URL.
        val external = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, external.action)
        assertEquals("https://example.com/help", external.dataString)
        // A call without a url, and openWebview given a non-web scheme, fail with different
        // messages.
        assertEquals("Invalid URL", Shell.call(activity, "openExternalURL").getString("error"))
        assertEquals("Invalid URL format", Shell.call(activity, "openWebview", """{"url":"ftp://x"}""").getString("error"))

        assertEquals("success", Shell.call(activity, "registerPushHandler").getString("status"))
        // registerPushHandler leaves the activity open, and only closeWebView finishes it.
        assertFalse(activity.isFinishing)
        assertEquals("success", Shell.call(activity, "closeWebView").getString("status"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun cookiesSetReadClearAndSync() {
        val activity = Shell.start().get()
        val url = "https://example.com/"
        // A value holding '=' comes back unchanged.
        assertEquals(true, Shell.call(activity, "setCookie", """{"url":"$url","name":"token","value":"a=b"}""").getBoolean("data"))
        val cookie = Shell.call(activity, "getCookie", """{"url":"$url","name":"token"}""").getJSONObject("data")
        assertEquals("a=b", cookie.getString("value"))
        // Leaving out value fails with "Missing params".
        assertEquals("Missing params", Shell.call(activity, "setCookie", """{"url":"$url","name":"x"}""").getString("error"))
        assertEquals(true, Shell.call(activity, "syncCookies").getBoolean("data"))
        assertEquals(true, Shell.call(activity, "clearCookies").getBoolean("data"))
        // After clearCookies the cookie lookup answers an empty object.
        assertEquals(0, Shell.call(activity, "getCookie", """{"url":"$url","name":"token"}""").getJSONObject("data").length())
    }

    @Test
    fun cacheSizeClearCacheAndDocumentDirectory() {
        val activity = Shell.start().get()
        File(activity.cacheDir, "temp_files").mkdirs()
        File(activity.cacheDir, "temp_files/a.bin").writeBytes(ByteArray(300))
        File(activity.cacheDir, "b.bin").writeBytes(ByteArray(20))
        // The size counts files in subdirectories too: 300 + 20 = 320 bytes.
        assertEquals(320, Shell.call(activity, "getCacheSize").getInt("data"))
        assertEquals(true, Shell.call(activity, "clearCache").getBoolean("data"))
        assertFalse(File(activity.cacheDir, "b.bin").exists())
        assertEquals(0, Shell.call(activity, "getCacheSize").getInt("data"))
        // The document directory is the app's filesDir.
        assertEquals(activity.filesDir.absolutePath, Shell.call(activity, "getDocumentDirectory").getString("data"))
    }
}
