/*
 * Drives uploadClaimRecord from end to end. Each test starts a portal server as a separate Java
 * process, opens the web shell on its index page and creates record rec1 with three JPEG photos.
 * It then posts the upload, builds the ClaimUploadActivity that the bridge started, steers it
 * through network states and dialogs, and hands its result back to the shell. Checks read both the
 * page's answer JSON and the jpg files the server wrote under claim-records.
 */
package com.ixtatia.broadcast

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import androidx.appcompat.app.AlertDialog
import com.ixtatia.broadcast.claim.ClaimUploadActivity
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * uploadClaimRecord from a page on the portal stand-in: the bridge starts ClaimUploadActivity,
 * which posts the record and its photos to the portal, and the page gets the uploaded record.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class ClaimUploadFlowTest {

    private lateinit var portal: Process
    private lateinit var portalDir: File
    private lateinit var web: WebViewActivity
    private lateinit var launched: android.content.Intent
    /**
     * Read from the current application on each use; its shadow holds the network state that the
     * tests change.
     */
    private val cm get() = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    @Before
    fun startPortalAndPage() {
        portalDir = Files.createTempDirectory("portal").toFile()
        File(portalDir, "index.html").writeText("<html><body>claims</body></html>")
        val java = File(System.getProperty("java.home"), "bin/java").path
        portal = ProcessBuilder(java, "stubs/portal/PortalServer.java", "0", portalDir.path)
            .redirectErrorStream(true).start()
        val out = portal.inputStream.bufferedReader()
        val line = out.readLine() ?: error("the portal stand-in did not start")
        val port = Regex("127\\.0\\.0\\.1:(\\d+)").find(line)!!.groupValues[1]
        // Drains the rest of the server's output on a daemon thread, so the process never blocks
        // on a full pipe and the thread does not keep the JVM running.
        Thread { out.forEachLine { } }.apply { isDaemon = true }.start()

        web = Shell.start("http://127.0.0.1:$port/index.html").get()
        // Three photos in the last two of three groups; the first group has none and is left out of
        // the request, so the server's groups map back by position past it.
        for (name in listOf("a.jpg", "b.jpg", "c.jpg")) {
            // Written under filesDir/ClaimCamPhotos/rec1, with the same file names as the uri
            // values in the record below.
            val photo = File(web.filesDir, "ClaimCamPhotos/rec1/$name").apply { parentFile!!.mkdirs() }
            // Small solid-colour images, well within the 1..2000 byte bound that assertUploaded
            // checks.
            val bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
            photo.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
        val record = """{"id":"rec1","title":"Car","type":"local","groups":[
            {"title":"Empty","steps":[{"title":"S0","photos":[]}]},
            {"title":"Front","steps":[{"title":"S1","photos":[{"title":"p1","uri":"a.jpg"},{"title":"p2","uri":"b.jpg"}]}]},
            {"title":"Back","steps":[{"title":"S2","photos":[{"title":"p3","uri":"c.jpg"}]}]}]}"""
        // createClaimRecord must answer success here, or rec1 does not exist for the
        // uploadClaimRecord calls in the tests.
        Shell.post(web, "createClaimRecord", record, "create")
        assertEquals("success", Shell.payload(Shell.answer(web, "create")).getString("status"))
    }

    @After
    fun stopPortal() {
        portal.destroy()
        // Waits up to five seconds for the process to exit before its directory is deleted.
        portal.waitFor(5, TimeUnit.SECONDS)
        portalDir.deleteRecursively()
    }

    @Test
    fun onWifiTheRecordAndEveryPhotoAreUploaded() {
        // Set before startUpload, so the page starts on Wi-Fi and no cellular dialog is expected.
        setWifi()
        val upload = startUpload()
        assertNull(upload.get().supportActionBar) // the page draws its own bar
        // The service's progress reaches the page's percentage as it goes.
        val shown = mutableListOf<String>()
        upload.get().findViewById<TextView>(R.id.tvUploadProgress).doAfterTextChanged { shown.add(it.toString()) }

        assertUploaded(confirm(upload))
        // containsAll ignores order and any other values, so these three percentages only need to
        // appear among the shown texts.
        assertTrue(shown.toString(), shown.containsAll(listOf("30%", "53%", "76%")))
    }

    @Test
    fun onCellularWaitingForWifiUploadsOnceWifiComes() {
        val upload = startUpload()
        // Without Wi-Fi, the page asks first; the question is the newest dialog.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("立即上传", dialog.getButton(AlertDialog.BUTTON_POSITIVE).text.toString())
        assertEquals("连接 WiFi 自动上传", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).text.toString())
        assertEquals("取消", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).text.toString())

        // Choosing to wait for Wi-Fi must change the status text and upload nothing yet.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        Shell.idle()
        assertEquals("等待 WiFi 网络", upload.get().findViewById<TextView>(R.id.tvUploadStatus).text.toString())
        assertTrue(photosOnPortal().isEmpty())

        val wifi = setWifi()
        // Tells every registered network callback that the network now has Wi-Fi, as the system
        // would on a change; toList copies the callbacks first.
        shadowOf(cm).networkCallbacks.toList().forEach { it.onCapabilitiesChanged(cm.activeNetwork!!, wifi) }

        assertUploaded(confirm(upload))
    }

    @Test
    fun withNoNetworkTheFailureIsShownAndRetryUploads() {
        val cellular = cm.activeNetworkInfo
        // With no active network the upload fails at once and shows 上传失败 and 重试 without any
        // dialog.
        shadowOf(cm).setActiveNetworkInfo(null)
        val upload = startUpload()
        val button = upload.get().findViewById<TextView>(R.id.btnPrimary)
        assertEquals("上传失败", upload.get().findViewById<TextView>(R.id.tvUploadStatus).text.toString())
        assertEquals("重试", button.text.toString())

        // Restores the saved network, then marks it as Wi-Fi, so the retry uploads without the
        // cellular dialog.
        shadowOf(cm).setActiveNetworkInfo(cellular)
        setWifi()
        button.performClick()

        assertUploaded(confirm(upload))
    }

    @Test
    fun aRetryAfterSomePhotosFailedSendsTheRestToTheSameRecord() {
        setWifi()
        val photo = File(web.filesDir, "ClaimCamPhotos/rec1/c.jpg")
        val bytes = photo.readBytes()
        // With c.jpg gone, only the other two photos reach the portal, which the count of 2
        // checks.
        photo.delete()
        val upload = startUpload()
        val button = ended(upload)
        assertEquals("重试", button.text.toString())
        assertEquals(2, photosOnPortal().size)

        // Restoring the bytes lets the retry succeed. assertUploaded then expects all three files
        // under the single remote record id.
        photo.writeBytes(bytes)
        button.performClick()
        assertUploaded(confirm(upload))
    }

    @Test
    fun cancelOnTheCellularDialogAnswersCancelled() {
        val upload = startUpload()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        Shell.idle()

        // A cancel still finishes with RESULT_OK; the data in the answer carries cancelled set to
        // true.
        val answer = handBack(upload)
        assertTrue(answer.getJSONObject("data").getBoolean("cancelled"))
        assertTrue(photosOnPortal().isEmpty())
    }

    /**
     * Marks the current active network as Wi-Fi in the shadow manager and returns the
     * capabilities, so a test can also announce them to callbacks.
     */
    private fun setWifi(): NetworkCapabilities {
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, wifi)
        return wifi
    }

    /** Posts uploadClaimRecord and builds the upload page the plugin's launcher started. */
    private fun startUpload(): ActivityController<ClaimUploadActivity> {
        Shell.post(web, "uploadClaimRecord", """{"id":"rec1"}""", "up")
        // Robolectric records the started intent instead of creating the activity, so the test
        // builds the activity from that same intent.
        launched = Shell.waitFor { shadowOf(web).nextStartedActivityForResult }.intent
        assertEquals(ClaimUploadActivity::class.java.name, launched.component!!.className)
        return Robolectric.buildActivity(ClaimUploadActivity::class.java, launched).setup()
    }

    /** Waits for the upload to end and gives the primary button: 确认 after SUCCESS, 重试 after FAILURE. */
    private fun ended(upload: ActivityController<ClaimUploadActivity>): TextView {
        val button = upload.get().findViewById<TextView>(R.id.btnPrimary)
        // Polls for up to 20000 ms and idles the main looper for 100 ms on each pass so that
        // posted updates run. The upload counts as ended only when the button is enabled and shows
        // one of the two end labels.
        return Shell.waitFor(20000) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            button.takeIf { it.isEnabled && it.text.toString() in setOf("确认", "重试") }
        }
    }

    /** Waits for the SUCCESS state, clicks 确认 and gives the page's answer. */
    private fun confirm(upload: ActivityController<ClaimUploadActivity>): JSONObject {
        // The detail text says why it failed.
        val button = ended(upload)
        val detail = upload.get().findViewById<TextView>(R.id.tvUploadDetail).text
        // The detail text goes only into the assertion message, so a failed upload shows its
        // reason in the test output.
        assertEquals("upload ended: $detail", "确认", button.text.toString())
        button.performClick()
        Shell.idle()
        return handBack(upload)
    }

    private fun handBack(upload: ActivityController<ClaimUploadActivity>): JSONObject {
        val page = shadowOf(upload.get())
        assertTrue(upload.get().isFinishing)
        assertEquals(Activity.RESULT_OK, page.resultCode)
        // Delivers the page's result to the web shell as the result of the started activity, which
        // produces the answer to the call posted as "up".
        shadowOf(web).receiveResult(launched, page.resultCode, page.resultIntent)
        return Shell.payload(Shell.answer(web, "up"))
    }

    /** The page's record is UPLOAD_SUCCEED, and its photos carry the ids of the files on the portal. */
    private fun assertUploaded(answer: JSONObject) {
        val record = answer.getJSONObject("data")
        assertEquals("UPLOAD_SUCCEED", record.getString("uploadStatus"))
        val remoteId = record.getString("recordId")
        // Groups 1 and 2 are Front and Back; group 0 has no photos.
        val photos = (1..2).flatMap { g ->
            val steps = record.getJSONArray("groups").getJSONObject(g).getJSONArray("steps")
            val list = steps.getJSONObject(0).getJSONArray("photos")
            (0 until list.length()).map { list.getJSONObject(it) }
        }
        assertTrue(photos.all { it.getString("uploadStatus") == "UPLOAD_SUCCEED" })
        val ids = photos.map { it.getInt("photoId") }
        assertTrue(ids.all { it > 0 })
        // The server names each file after its photoId plus .jpg and stores it in a folder named
        // after the remote record id.
        assertEquals(ids.map { "$it.jpg" }.toSet(), photosOnPortal(remoteId).map { it.name }.toSet())
        assertTrue(photosOnPortal(remoteId).all { it.length() in 1..2000 })
    }

    /**
     * Walks claim-records for jpg files. A null recordId keeps the files of every record;
     * otherwise only files whose parent folder has that name are kept.
     */
    private fun photosOnPortal(recordId: String? = null): List<File> =
        File(portalDir, "claim-records").walk().filter { it.isFile && it.extension == "jpg" }
            .filter { recordId == null || it.parentFile!!.name == recordId }.toList()

}
