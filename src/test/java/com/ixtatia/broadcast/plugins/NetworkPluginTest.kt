package com.ixtatia.broadcast.plugins

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.ixtatia.broadcast.RecordingWebView
import com.ixtatia.broadcast.Shell
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class NetworkPluginTest {

    @Test
    fun monitoringSendsEachNewStatusUntilStopped() {
        val activity = Shell.start().get()
        val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        fun change() {
            shadowOf(cm).networkCallbacks.toList().forEach { it.onCapabilitiesChanged(cm.activeNetwork!!, cm.getNetworkCapabilities(cm.activeNetwork)!!) }
            Shell.idle()
        }
        fun events() = Shell.scripts(activity).filter { it.contains("triggerEvent(\"NetworkStatusChanged\"") }

        Shell.post(activity, "startNetworkMonitoring", "{}", "m1")
        assertTrue(Shell.answer(activity, "m1").contains("\"status\":\"success\""))
        change()
        assertEquals(0, events().size) // still cellular: no new status
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, wifi)
        change()
        assertEquals(listOf("javascript:window.MBBBridge.triggerEvent(\"NetworkStatusChanged\", \"wifi\")"), events())

        Shell.post(activity, "stopNetworkMonitoring", "{}", "m2")
        assertTrue(Shell.answer(activity, "m2").contains("\"status\":\"success\""))
        assertTrue(shadowOf(cm).networkCallbacks.isEmpty())
        shadowOf(cm).setActiveNetworkInfo(null)
        change()
        assertEquals(1, events().size)
    }
}
