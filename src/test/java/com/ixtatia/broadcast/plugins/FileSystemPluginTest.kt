/*
 * Tests the openFile bridge call against a MockWebServer. Each test starts the web shell, posts
 * openFile and waits for the answer script. It then checks the viewer intent the app started and
 * the file saved under cacheDir/temp_files. Downloads are kept in a folder named by the URL's MD5,
 * so the server's request count shows whether a file was fetched again or opened from that cache.
 */
package com.ixtatia.broadcast.plugins

import android.content.Intent
import com.ixtatia.broadcast.RecordingWebView
import com.ixtatia.broadcast.Shell
import com.ixtatia.broadcast.md5
import com.ixtatia.broadcast.resetFileProvider
import java.io.File
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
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
        // Each Robolectric test has a new data dir, but FileProvider would keep the roots it found
        // in the first test.
        Shell.resetFileProvider()
        server.start()
    }

    @After
    fun tearDown() = server.shutdown()

    private fun openFile(activity: com.ixtatia.broadcast.WebViewActivity, url: String, cb: String): Intent {
        // Every open sends a header with an empty value; only Authorization is checked, in the
        // first test.
        Shell.post(activity, "openFile", """{"url":"$url","headers":{"Authorization":"Bearer t","X-Empty":""}}""", cb)
        assertTrue(Shell.answer(activity, cb, 15000).contains("\"status\":\"success\""))
        // The long wait covers the download; nextStartedActivity takes the viewer intent the app
        // launched.
        return shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    }

    @Test
    fun officeFilesDownloadOnceThenOpenFromCache() {
        // Bodies are served in request order: doc-0 for a.docx, doc-1 for b.docx, doc-2 for the
        // second a.docx URL.
        repeat(3) { server.enqueue(MockResponse().setBody("doc-$it")) }
        val activity = Shell.start().get()
        val a = server.url("/files/a.docx").toString()
        val first = openFile(activity, a, "f1")
        assertEquals("Bearer t", server.takeRequest().getHeader("Authorization"))
        assertEquals(Intent.ACTION_VIEW, first.action)
        assertEquals("application/msword", first.type)
        assertTrue(first.data.toString().endsWith("/temp_files/${Shell.md5(a)}/a.docx"))

        // another URL is not in the cache
        openFile(activity, server.url("/files/b.docx").toString(), "f2")
        assertEquals(2, server.requestCount)

        val again = openFile(activity, server.url("/files/a.docx").toString(), "f3")
        // Still two requests, so the third open was served from the cache.
        assertEquals(2, server.requestCount)
        assertEquals(first.data, again.data)
        // The cached file keeps the first body.
        assertEquals("doc-0", File(activity.cacheDir, "temp_files/${Shell.md5(a)}/a.docx").readText())

        // the same file name under another URL is that URL's own download
        val other = server.url("/other/a.docx").toString()
        openFile(activity, other, "f4")
        assertEquals(3, server.requestCount)
        assertEquals("doc-2", File(activity.cacheDir, "temp_files/${Shell.md5(other)}/a.docx").readText())
    }

    @Test
    fun attachmentNameIsTakenWithoutQuotesOrFurtherParameters() {
        // The name is quoted and followed by another parameter; the saved file must still be
        // report.xlsx.
        server.enqueue(MockResponse().setBody("sheet").setHeader("Content-Disposition", "attachment; filename=\"report.xlsx\"; size=5"))
        val activity = Shell.start().get()
        val opened = openFile(activity, server.url("/download").toString(), "f1")
        assertTrue(opened.data.toString().endsWith("/report.xlsx"))
        assertEquals("application/vnd.ms-excel", opened.type)
    }

    @Test
    fun unnamedDownloadIsSavedUnderUrlMd5WithTheTypesExtension() {
        server.enqueue(MockResponse().setBody("sheet").setHeader("Content-Type", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"))
        val activity = Shell.start().get()
        val url = server.url("/").toString()
        val opened = openFile(activity, url, "f1")
        // With no name in the path or headers, the file and its folder both take the URL's MD5,
        // plus an extension chosen from Content-Type.
        assertTrue(opened.data.toString().endsWith("/temp_files/${Shell.md5(url)}/${Shell.md5(url)}.xlsx"))
        assertEquals("application/vnd.ms-excel", opened.type)
    }

    @Test
    fun failedDownloadAnswersAnErrorAndKeepsNoPartOfTheFile() {
        // Served in order: a 401 for x.pdf, a body cut off partway for the first y.docx open, then
        // the whole body for the retry.
        server.enqueue(MockResponse().setResponseCode(401))
        server.enqueue(MockResponse().setBody("x".repeat(100_000)).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY))
        server.enqueue(MockResponse().setBody("whole"))
        val activity = Shell.start().get()
        Shell.post(activity, "openFile", """{"url":"${server.url("/x.pdf")}"}""", "f1")
        assertTrue(Shell.answer(activity, "f1", 15000).contains("Download failed"))

        // cut off halfway: the next open downloads the file again rather than opening the part
        val url = server.url("/y.docx").toString()
        Shell.post(activity, "openFile", """{"url":"$url"}""", "f2")
        assertTrue(Shell.answer(activity, "f2", 15000).contains("Download failed"))
        openFile(activity, url, "f3")
        // A third request shows the retry downloaded again instead of opening the partial file.
        assertEquals(3, server.requestCount)
        assertEquals("whole", File(activity.cacheDir, "temp_files/${Shell.md5(url)}/y.docx").readText())
    }
}
