package com.ixtatia.broadcast

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Starts the app as its host does, under Robolectric: WebViewActivity on host.url, then each
 * bridge message in the file host.messages (one JSON a line) handed to MBBBridgeNative in order.
 * Writes to host.out each script the app evaluates and each activity it starts, with its extras.
 * Run by tools/start.sh; not part of the test suite.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class AppHost {

    @Test
    fun run() {
        val out = File(System.getProperty("host.out")).printWriter()
        val activity = Shell.start(System.getProperty("host.url")).get()
        var printed = 0
        fun report() {
            // Lets asynchronous answers arrive: stops once nothing new came for half a second.
            var quietSince = System.currentTimeMillis()
            var seen = Shell.scripts(activity).size
            while (System.currentTimeMillis() - quietSince < 500) {
                Shell.idle()
                Thread.sleep(20)
                val now = Shell.scripts(activity).size
                if (now != seen) { seen = now; quietSince = System.currentTimeMillis() }
            }
            Shell.scripts(activity).drop(printed).forEach { out.println("script: $it") }
            printed = Shell.scripts(activity).size
            while (true) {
                val started = shadowOf(activity).nextStartedActivity ?: break
                val extras = started.extras?.let { b -> b.keySet().sorted().associateWith { b.get(it) } }
                out.println("activity: ${started.component?.className ?: started.action} ${extras ?: "{}"}")
            }
            out.flush()
        }
        val webView = Shell.webView(activity)
        out.println("started WebViewActivity ${webView.url}")
        // Robolectric's WebView calls no WebViewClient; a device's tells it here that the page finished.
        shadowOf(webView).webViewClient.onPageFinished(webView, webView.url)
        report()
        File(System.getProperty("host.messages")).readLines().filter { it.isNotBlank() }.forEach { message ->
            out.println("message: $message")
            Shell.bridge(activity).postMessage(message)
            report()
        }
        out.close()
    }
}
