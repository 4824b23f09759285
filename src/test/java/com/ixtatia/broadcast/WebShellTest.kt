/*
 * Runs the web shell the way a page and the system drive it under Robolectric: each test starts
 * WebViewActivity through Shell, then calls its bridge object, its WebViewClient or its
 * WebChromeClient directly, and checks what comes back. Answers are found among the javascript:
 * scripts the app evaluates, matched by callback id, while started activities, dialogs and toasts
 * are read from Robolectric shadows. Tests that produce FileProvider URIs clear FileProvider's
 * root cache first, since each test gets its own data dir. The PDF download is served by a
 * MockWebServer that is shut down even when an assertion fails.
 */
package com.ixtatia.broadcast

import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import androidx.appcompat.app.AlertDialog
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The RecordingWebView shadow is required: Shell.scripts and Shell.answer cast the WebView's
 * shadow to it to read every evaluated script in order.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class WebShellTest {

    /**
     * A minimal main-frame GET request with a gesture, so shouldOverrideUrlLoading can be called
     * directly; only the URL differs between calls.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    @Test
    fun routesPlainDsBridgePromptAndUnknownMessages() {
        val activity = Shell.start("http://localhost/page.html").get()
        val webView = Shell.webView(activity)
        assertEquals("http://localhost/page.html", webView.url)

        // Plain shape: the answer goes through window.MBBBridge.invokeCallback with the caller's
        // id and a {status, data} object, and "cellular" is the status this environment is
        // expected to report.
        Shell.post(activity, "getNetworkStatus", "{}", "p1")
        assertEquals(
            "javascript:window.MBBBridge.invokeCallback(\"p1\", {\"status\":\"success\",\"data\":\"cellular\"})",
            Shell.answer(activity, "p1")
        )

        // DSBridge shape: there is no callbackId, and the data string holds {data, _dscbstub}.
        // Shell.post always adds a callbackId, so postMessage is called and the looper is idled by
        // hand. The answer calls window["_dscb1"] with only {data} and no status.
        Shell.bridge(activity).postMessage("""{"method":"getNetworkStatus","data":"{\"data\":{},\"_dscbstub\":\"_dscb1\"}"}""")
        Shell.idle()
        assertEquals("javascript:window[\"_dscb1\"]({\"data\":\"cellular\"})", Shell.answer(activity, "_dscb1"))

        val chrome = shadowOf(webView).webChromeClient!!
        // Prompt shape: a message beginning "_dsbridge=" names the method and the default value
        // carries the arguments. A true return marks the prompt as handled, and the answer goes to
        // window["_dscb2"].
        assertTrue(chrome.onJsPrompt(webView, webView.url, "_dsbridge=getNetworkStatus", """{"data":{},"_dscbstub":"_dscb2"}""", null))
        Shell.idle()
        assertEquals("javascript:window[\"_dscb2\"]({\"data\":\"cellular\"})", Shell.answer(activity, "_dscb2"))

        // An unknown method still gets an answer on its callback id, carrying an error that names
        // the method.
        Shell.post(activity, "noSuchMethod", "{}", "p2")
        assertTrue(Shell.answer(activity, "p2").contains("\"error\":\"Method not implemented: noSuchMethod\""))
    }

    @Test
    fun startsWithBarInjectsBridgeAndCloses() {
        val activity = Shell.start("http://localhost/a.html").get()
        // Without hide_navi_bar the action bar is shown.
        assertTrue(activity.supportActionBar!!.isShowing)
        val webView = Shell.webView(activity)
        val client = shadowOf(webView).webViewClient
        // Finishing a page injects the window._dsbridge object, so it must be the most recent
        // script evaluated.
        client.onPageFinished(webView, "http://localhost/a.html")
        assertTrue(Shell.scripts(activity).last().contains("window._dsbridge = {"))

        assertFalse(client.shouldOverrideUrlLoading(webView, request("http://localhost/b.html")))
        assertFalse(activity.isFinishing)
        assertTrue(client.shouldOverrideUrlLoading(webView, request("mbb://closeWebView")))
        assertTrue(activity.isFinishing)

        val hidden = Shell.start("http://localhost/a.html", hideNaviBar = true).get()
        assertFalse(hidden.supportActionBar!!.isShowing)
        // The main looper is idled after the bridge call, so anything it posted there has run
        // before isFinishing is read.
        Shell.bridge(hidden).closeWebView()
        Shell.idle()
        assertTrue(hidden.isFinishing)
    }

    @Test
    fun popupOpensInANewWebViewActivityKeepingTheBarChoice() {
        val activity = Shell.start("http://localhost/a.html", hideNaviBar = true).get()
        val webView = Shell.webView(activity)
        // The transport travels as the Message's obj, the way WebView hands it to onCreateWindow.
        // After a true return it holds the popup WebView.
        val transport = webView.WebViewTransport()
        val message = android.os.Message.obtain(android.os.Handler(android.os.Looper.getMainLooper()), 0, transport)
        assertTrue(shadowOf(webView).webChromeClient!!.onCreateWindow(webView, false, true, message))
        val popup = transport.webView
        // The popup intercepts its first navigation rather than loading it, and a new
        // WebViewActivity is started for that URL with the opener's hide_navi_bar value (true
        // here).
        assertTrue(shadowOf(popup).webViewClient.shouldOverrideUrlLoading(popup, request("http://localhost/popup.html")))
        Shell.idle()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, started.component!!.className)
        assertEquals("http://localhost/popup.html", started.getStringExtra("extra_url"))
        assertTrue(started.getBooleanExtra("hide_navi_bar", false))
    }

    @Test
    fun imageFileChooserOffersCameraAndGallery() {
        // The camera entry creates its capture URI through FileProvider, so stale roots from an
        // earlier test's data dir must be cleared.
        Shell.resetFileProvider()
        val activity = Shell.start().get()
        val webView = Shell.webView(activity)
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        }
        var chosen: Array<Uri>? = null
        val callback = ValueCallback<Array<Uri>> { chosen = it }
        assertTrue(shadowOf(webView).webChromeClient!!.onShowFileChooser(webView, callback, params))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val items = (0 until dialog.listView.adapter.count).map { dialog.listView.adapter.getItem(it).toString() }
        assertEquals(listOf("拍照", "从相册选择"), items)

        dialog.listView.performItemClick(null, 1, 1)
        val gallery = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.action)
        assertEquals("image/*", gallery.type)
        val picked = Uri.parse("content://media/1")
        shadowOf(activity).receiveResult(gallery, android.app.Activity.RESULT_OK, Intent().setData(picked))
        assertEquals(listOf(picked), chosen!!.toList())

        // A photo taken hands the page the capture file; a cancelled capture hands it nothing.
        fun capture(resultCode: Int): Intent {
            // Each capture reopens the chooser with the same callback, picks entry 0 and returns
            // the camera intent, so its EXTRA_OUTPUT URI can be compared with what the page
            // receives.
            assertTrue(shadowOf(webView).webChromeClient!!.onShowFileChooser(webView, callback, params))
            (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
            val camera = shadowOf(activity).nextStartedActivityForResult.intent
            shadowOf(activity).receiveResult(camera, resultCode, null)
            return camera
        }
        val taken = capture(android.app.Activity.RESULT_OK)
        // A RESULT_OK with no data intent still hands the page the EXTRA_OUTPUT URI.
        assertEquals(listOf(taken.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)), chosen!!.toList())
        capture(android.app.Activity.RESULT_CANCELED)
        // A cancel calls the callback with null, which overwrites the earlier capture.
        assertNull(chosen)
    }

    @Test
    fun openWebviewStartsPageOrPdfDownload() {
        val activity = Shell.start().get()
        // hideNaviBar in the message data is forwarded as the hide_navi_bar extra of the new page.
        // The w1 answer is not checked.
        Shell.post(activity, "openWebview", """{"url":"https://example.com/x","hideNaviBar":true}""", "w1")
        val page = shadowOf(activity).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, page.component!!.className)
        assertEquals("https://example.com/x", page.getStringExtra("extra_url"))
        assertTrue(page.getBooleanExtra("hide_navi_bar", false))

        // A path ending in .pdf, with the query ignored, opens PdfDownloadActivity instead. Its
        // file name is the last path segment without "?v=2", and the caller still gets a success
        // answer.
        Shell.post(activity, "openWebview", """{"url":"https://example.com/docs/terms.pdf?v=2"}""", "w2")
        val pdf = shadowOf(activity).nextStartedActivity
        assertEquals(PdfDownloadActivity::class.java.name, pdf.component!!.className)
        assertEquals("terms.pdf", pdf.getStringExtra("extra_pdf_file_name"))
        assertTrue(Shell.answer(activity, "w2").contains("\"status\":\"success\""))
    }

    @Test
    fun pdfDownloadOpensTheFileOrSaysItFailed() {
        Shell.resetFileProvider()
        val server = MockWebServer()
        // MockWebServer serves queued responses in order whatever the path, so the first run gets
        // the PDF and the second gets the 404.
        server.enqueue(MockResponse().setBody(Buffer().writeUtf8("%PDF-1.4 test")).setHeader("Content-Type", "application/pdf"))
        server.enqueue(MockResponse().setResponseCode(404))
        server.start()
        try {
            fun run(path: String): PdfDownloadActivity {
                val intent = Intent(RuntimeEnvironment.getApplication(), PdfDownloadActivity::class.java)
                    .putExtra("extra_pdf_url", server.url(path).toString())
                    .putExtra("extra_pdf_file_name", "terms.pdf")
                val activity = Robolectric.buildActivity(PdfDownloadActivity::class.java, intent).setup().get()
                // takeIf yields null until the activity finishes, which keeps waitFor polling for
                // up to its 10 s default.
                Shell.waitFor { activity.isFinishing.takeIf { it } }
                return activity
            }
            val ok = run("/docs/terms.pdf")
            // downloads are kept in a folder of their URL's MD5
            val folder = Shell.md5(server.url("/docs/terms.pdf").toString())
            // The file is saved as cacheDir/temp_files/<md5 of the full
            // URL>/<extra_pdf_file_name>.
            val file = File(RuntimeEnvironment.getApplication().cacheDir, "temp_files/$folder/terms.pdf")
            assertEquals("%PDF-1.4 test", file.readText())
            // The viewer intent is started through the application, so it is read from the
            // application's shadow. Its content URI maps cacheDir to the "cache" root of the app's
            // FileProvider authority.
            val view = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, view.action)
            assertEquals("content://com.ixtatia.broadcast.fileprovider/cache/temp_files/$folder/terms.pdf", view.data.toString())
            assertEquals("application/pdf", view.type)
            assertTrue(ok.isFinishing)

            run("/docs/missing.pdf")
            // A failed download toasts the requested file name.
            assertEquals("Failed to download terms.pdf", ShadowToast.getTextOfLatestToast())
        } finally {
            server.shutdown()
        }
    }
}
