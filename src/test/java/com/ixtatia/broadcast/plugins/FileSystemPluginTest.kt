package com.ixtatia.broadcast.plugins

import android.content.Intent
import com.ixtatia.broadcast.RecordingWebView
import com.ixtatia.broadcast.Shell
import com.ixtatia.broadcast.resetFileProvider
import java.io.File
import java.security.MessageDigest
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class FileSystemPluginTest {

    private val server = MockWebServer()

    @Before
    fun setUp() {
        Shell.resetFileProvider()
        server.start()
    }

    @After
    fun tearDown() = server.shutdown()

    private fun openFile(activity: com.ixtatia.broadcast.WebViewActivity, url: String, cb: String): Intent {
        Shell.post(activity, "openFile", """{"url":"$url","headers":{"Authorization":"Bearer t","X-Empty":""}}""", cb)
        assertTrue(Shell.answer(activity, cb, 15000).contains("\"status\":\"success\""))
        return shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    }

    @Test
    fun officeFilesDownloadOnceThenOpenFromCache() {
        repeat(2) { server.enqueue(MockResponse().setBody("doc-$it")) }
        val activity = Shell.start().get()
        val first = openFile(activity, server.url("/files/a.docx").toString(), "f1")
        assertEquals("Bearer t", server.takeRequest().getHeader("Authorization"))
        assertEquals(Intent.ACTION_VIEW, first.action)
        assertEquals("application/msword", first.type)
        assertTrue(first.data.toString().endsWith("/temp_files/a.docx"))

        // temp_files exists now: a miss looks the file up under its URL's MD5 as well
        openFile(activity, server.url("/files/b.docx").toString(), "f2")
        assertEquals(2, server.requestCount)

        val again = openFile(activity, server.url("/files/a.docx").toString(), "f3")
        assertEquals(2, server.requestCount)
        assertEquals(first.data, again.data)
        assertEquals("doc-0", File(activity.cacheDir, "temp_files/a.docx").readText())
    }

    @Test
    fun unnamedDownloadIsSavedUnderUrlMd5WithTheTypesExtension() {
        server.enqueue(MockResponse().setBody("sheet").setHeader("Content-Type", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"))
        val activity = Shell.start().get()
        val url = server.url("/").toString()
        val md5 = MessageDigest.getInstance("MD5").digest(url.toByteArray()).joinToString("") { "%02x".format(it) }
        val opened = openFile(activity, url, "f1")
        assertTrue(opened.data.toString().endsWith("/temp_files/$md5.xlsx"))
        assertEquals("application/vnd.ms-excel", opened.type)
    }

    @Test
    fun failedDownloadAnswersAnError() {
        server.enqueue(MockResponse().setResponseCode(401))
        val activity = Shell.start().get()
        Shell.post(activity, "openFile", """{"url":"${server.url("/x.pdf")}"}""", "f1")
        assertTrue(Shell.answer(activity, "f1", 15000).contains("Download failed"))
    }
}
