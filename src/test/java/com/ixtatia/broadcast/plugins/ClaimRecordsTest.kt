/*
 * Checks the claim-record bridge methods: creating, listing, opening and deleting records,
 * previewing photos, gallery picks and the claim test screen. Records are sent as JSON to a
 * started WebViewActivity through Shell.call or Shell.post. The tests read back answers, recorded
 * scripts, started intents and files under filesDir/ClaimCamPhotos. One test corrupts the
 * records.json index to show it survives a failed write. Another answers a content URI through the
 * shadow content resolver.
 */
package com.ixtatia.broadcast.plugins

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import com.ixtatia.broadcast.RecordingWebView
import com.ixtatia.broadcast.Shell
import com.ixtatia.broadcast.WebViewActivity
import com.ixtatia.broadcast.claim.ClaimCameraFlowActivity
import com.ixtatia.broadcast.claim.ClaimCameraTestActivity
import com.ixtatia.broadcast.claim.ClaimImagePreviewActivity
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class ClaimRecordsTest {


    /**
     * One record r7 with group G and one step S, which already holds photo p1.jpg.
     */
    private val record = """{"id":"r7","title":"Car","groups":[{"title":"G","steps":[{"title":"S","photos":[{"title":"S","uri":"p1.jpg"}]}]}]}"""

    @Test
    fun recordsAreCreatedListedOpenedAndDeleted() {
        val activity = Shell.start().get()
        val created = Shell.call(activity, "createClaimRecord", record).getJSONObject("data")
        // A new record is WAITING for upload, and a step that arrives with a photo is marked
        // FINISHED.
        assertEquals("WAITING", created.getString("uploadStatus"))
        assertEquals("FINISHED", created.getJSONArray("groups").getJSONObject(0).getJSONArray("steps").getJSONObject(0).getString("status"))
        // getClaimRecord answers an object keyed by record id.
        assertEquals("Car", Shell.call(activity, "getClaimRecord").getJSONObject("data").getJSONObject("r7").getString("title"))

        assertEquals("r7", Shell.call(activity, "openClaimRecord", """{"record_id":"r7"}""").getJSONObject("data").getString("id"))
        // Opening a record also sends its data to the page as a ClaimRecordData event.
        assertTrue(Shell.scripts(activity).any { it.startsWith("javascript:window.MBBBridge.triggerEvent(\"ClaimRecordData\", {") })
        // An unknown id, here given under the "id" key, fails with the id in the message. So does
        // a group title the open record lacks.
        assertEquals("Record not found: nope", Shell.call(activity, "openClaimRecord", """{"id":"nope"}""").getString("error"))
        assertEquals("Group not found: X", Shell.call(activity, "openClaimGroup", """{"group_title":"X"}""").getString("error"))

        // Deleting a record removes its photo directory.
        val photoDir = File(activity.filesDir, "ClaimCamPhotos/r7").apply { mkdirs() }
        assertEquals("r7", Shell.call(activity, "deleteClaimRecord", """{"id":"r7"}""").getJSONObject("data").getString("id"))
        assertFalse(photoDir.exists())
        assertEquals(0, Shell.call(activity, "getClaimRecord").getJSONObject("data").length())
        // Once the open record is deleted, opening a group fails for lack of a record id.
        assertEquals("Missing record id, call openClaimRecord first", Shell.call(activity, "openClaimGroup", """{"group_title":"G"}""").getString("error"))
    }

    @Test
    fun anUnreadableRecordsFileIsNotWrittenOver() {
        val activity = Shell.start().get()
        // cut short, as by an interrupted write
        val cut = record.substring(0, 40)
        val index = File(activity.filesDir, "ClaimCamPhotos/records.json").apply { parentFile!!.mkdirs(); writeText(cut) }
        // An unparsable index reads as no records.
        assertEquals(0, Shell.call(activity, "getClaimRecord").getJSONObject("data").length())
        assertTrue(Shell.call(activity, "createClaimRecord", record).getString("error").startsWith("createClaimRecord failed"))
        // Creating a record fails and leaves the broken file byte for byte as it was.
        assertEquals(cut, index.readText())
    }

    @Test
    fun goClaimHomeTellsThePageAndCloses() {
        val activity = Shell.start().get()
        assertEquals("success", Shell.call(activity, "goClaimHome").getString("status"))
        // The event is sent with a null payload before the activity finishes.
        assertTrue(Shell.scripts(activity).contains("javascript:window.MBBBridge.triggerEvent(\"GoClaimHome\", null)"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun previewResolvesRecordPhotosAndClampsTheIndex() {
        val activity = Shell.start().get()
        Shell.call(activity, "createClaimRecord", record)
        assertTrue(Shell.call(activity, "previewClaimImage", """{"urls":"[\"p1.jpg\",\"\",\"https://x/a.jpg\"]","current":5}""").getJSONObject("data").getBoolean("opened"))
        val preview = shadowOf(activity).nextStartedActivity
        assertEquals(ClaimImagePreviewActivity::class.java.name, preview.component!!.className)
        assertEquals(listOf("file://${activity.filesDir}/ClaimCamPhotos/r7/p1.jpg", "https://x/a.jpg"), preview.getStringArrayListExtra("extra_urls"))
        assertEquals(1, preview.getIntExtra("extra_current_index", -1))
        // An empty list fails instead of opening the preview.
        assertEquals("urls is empty", Shell.call(activity, "previewClaimImage", """{"urls":[]}""").getString("error"))
    }

    @Test
    fun galleryPickAnswersWithTheImage() {
        val activity = Shell.start().get()
        val file = File(activity.cacheDir, "g.png")
        // A 5x7 PNG, so width and height can be told apart in the answer.
        file.outputStream().use { Bitmap.createBitmap(5, 7, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val uri = Uri.parse("content://picked/g.png")
        // The picked content URI is served from this file's stream.
        shadowOf(activity.contentResolver).registerInputStream(uri, file.inputStream())
        Shell.post(activity, "openGallery", """{"mediaType":"image"}""", "g1")
        val pick = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals("image/*", pick.type)
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(uri))
        val media = Shell.payload(Shell.answer(activity, "g1")).getJSONArray("data").getJSONObject(0)
        assertEquals(listOf(5, 7), listOf(media.getInt("width"), media.getInt("height")))
        // fileSize is the byte count of the picked file.
        assertEquals(file.length().toInt(), media.getInt("fileSize"))

        Shell.post(activity, "openGallery", """{"mediaType":"video"}""", "g2")
        val cancelled = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals("video/*", cancelled.type)
        shadowOf(activity).receiveResult(cancelled, Activity.RESULT_CANCELED, null)
        // A cancelled pick still answers the callback, with an error.
        assertTrue(Shell.answer(activity, "g2").contains("\"error\":\"User cancelled\""))
    }

    @Test
    fun claimTestScreenStartsItsFourFlows() {
        val activity = Shell.start().get()
        assertEquals("Test activity opened", Shell.call(activity, "openClaimTest").getJSONObject("data").getString("message"))
        val testIntent = shadowOf(activity).nextStartedActivity
        val test = Robolectric.buildActivity(ClaimCameraTestActivity::class.java, testIntent).setup().get()
        // The test screen's buttons are the first four children of its root layout.
        val layout = test.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as android.view.ViewGroup
        val groups = mutableListOf<Any?>()
        for (i in 0 until 4) {
            layout.getChildAt(i).performClick()
            val flow = shadowOf(test).nextStartedActivityForResult.intent
            assertEquals(ClaimCameraFlowActivity::class.java.name, flow.component!!.className)
            groups.add((flow.getSerializableExtra("extra_params") as Map<*, *>)["targetGroupIndex"])
        }
        // The four buttons target group 0, group 0, group 1, and no fixed group.
        assertEquals(listOf(0, 0, 1, null), groups)

        val result = HashMap<String, Any>(mapOf("id" to "r1"))
        layout.getChildAt(0).performClick()
        val flow = shadowOf(test).nextStartedActivityForResult.intent
        // An OK result with result_data makes the test screen show a dialog.
        shadowOf(test).receiveResult(flow, Activity.RESULT_OK, Intent().putExtra("result_data", result))
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }
}
