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

    /** Posts a message and gives the answer's JSON: {"status": ..., "data" or "error": ...}. */
    private fun call(activity: WebViewActivity, method: String, data: String = "{}"): JSONObject {
        val cb = "cb${Shell.scripts(activity).size}"
        Shell.post(activity, method, data, cb)
        val script = Shell.answer(activity, cb)
        return JSONObject(script.substring(script.indexOf(", ") + 2, script.length - 1))
    }

    @Test
    fun deviceInfoAndSafeArea() {
        val activity = Shell.start().get()
        val info = call(activity, "getDeviceInfo").getJSONObject("data")
        assertEquals("android", info.getString("platform"))
        assertEquals("1.0", info.getString("appVersion"))
        assertEquals(1, info.getInt("build"))
        val area = call(activity, "getSafeArea").getJSONObject("data")
        assertTrue(area.has("mbb_safe_area_top") && area.has("mbb_safe_area_bottom"))
    }

    @Test
    fun appManagerToastExternalUrlPushHandlerAndClose() {
        val activity = Shell.start().get()
        assertEquals("success", call(activity, "showToast", """{"message":"Saved"}""").getString("status"))
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())

        assertEquals("success", call(activity, "openExternalURL", """{"url":"https://example.com/help"}""").getString("status"))
        val external = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, external.action)
        assertEquals("https://example.com/help", external.dataString)
        assertEquals("Invalid URL", call(activity, "openExternalURL").getString("error"))
        assertEquals("Invalid URL format", call(activity, "openWebview", """{"url":"ftp://x"}""").getString("error"))

        assertEquals("success", call(activity, "registerPushHandler").getString("status"))
        assertFalse(activity.isFinishing)
        assertEquals("success", call(activity, "closeWebView").getString("status"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun cookiesSetReadClearAndSync() {
        val activity = Shell.start().get()
        val url = "https://example.com/"
        assertEquals(true, call(activity, "setCookie", """{"url":"$url","name":"token","value":"a=b"}""").getBoolean("data"))
        val cookie = call(activity, "getCookie", """{"url":"$url","name":"token"}""").getJSONObject("data")
        assertEquals("a=b", cookie.getString("value"))
        assertEquals("Missing params", call(activity, "setCookie", """{"url":"$url","name":"x"}""").getString("error"))
        assertEquals(true, call(activity, "syncCookies").getBoolean("data"))
        assertEquals(true, call(activity, "clearCookies").getBoolean("data"))
        assertEquals(0, call(activity, "getCookie", """{"url":"$url","name":"token"}""").getJSONObject("data").length())
    }

    @Test
    fun cacheSizeClearCacheAndDocumentDirectory() {
        val activity = Shell.start().get()
        File(activity.cacheDir, "temp_files").mkdirs()
        File(activity.cacheDir, "temp_files/a.bin").writeBytes(ByteArray(300))
        File(activity.cacheDir, "b.bin").writeBytes(ByteArray(20))
        assertEquals(320, call(activity, "getCacheSize").getInt("data"))
        assertEquals(true, call(activity, "clearCache").getBoolean("data"))
        assertFalse(File(activity.cacheDir, "b.bin").exists())
        assertEquals(0, call(activity, "getCacheSize").getInt("data"))
        assertEquals(activity.filesDir.absolutePath, call(activity, "getDocumentDirectory").getString("data"))
    }
}
