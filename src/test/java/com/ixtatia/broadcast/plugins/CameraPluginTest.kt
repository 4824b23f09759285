/*
 * Drives the camera, gallery and claim-group bridge methods end to end. Each call is posted to the
 * WebViewActivity with Shell.post under a callback id, and the activity it starts is read from the
 * shadow. The test either builds that activity for real or hands a made-up result back with
 * receiveResult. The answer is then read with Shell.answer and Shell.payload. The claim-group
 * tests chain createClaimRecord, openClaimGroup, a ClaimCameraFlowActivity, and one pick-then-edit
 * round per step. Their answers and the ClaimGroupFinished event come only after the flow's result
 * is passed back to the web activity.
 */
package com.ixtatia.broadcast.plugins

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.graphics.Color
import android.os.Parcel
import android.provider.MediaStore
import android.view.View
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import com.ixtatia.broadcast.R
import com.ixtatia.broadcast.RecordingWebView
import com.ixtatia.broadcast.Shell
import com.ixtatia.broadcast.WebViewActivity
import com.ixtatia.broadcast.camera.CameraActivity
import com.ixtatia.broadcast.claim.ClaimCameraFlowActivity
import com.ixtatia.broadcast.claim.ClaimPhotoEditActivity
import com.ixtatia.broadcast.resetFileProvider
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class CameraPluginTest {

    /**
     * A getter, so each use reads the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Shell.resetFileProvider runs before each test, before the FileProvider URIs the flow
        // tests build.
        Shell.resetFileProvider()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    }


    /**
     * A 40x30 solid JPEG in the cache directory at quality 90.
     */
    private fun jpeg(name: String, color: Int): File {
        val bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        return File(app.cacheDir, name).apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) } }
    }

    @Test
    fun videoRecordingAnswersWithTheRecordedFile() {
        // Registers the mp4 to video/mp4 mapping in Robolectric's MimeTypeMap before the video
        // answer is built.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4")
        val activity = Shell.start().get()
        Shell.post(activity, "openCamera", """{"mediaType":"video"}""", "v1")
        val recorder = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, recorder.action)
        // The plugin creates exactly one video_ file in the cache before starting the recorder, as
        // single() requires. The test fills that file with four bytes as the recording.
        activity.cacheDir.listFiles { f -> f.name.startsWith("video_") }!!.single().writeBytes(byteArrayOf(1, 2, 3, 4))

        // A null result intent is enough; the plugin answers from the file it created.
        shadowOf(activity).receiveResult(recorder, Activity.RESULT_OK, null)
        val media = Shell.payload(Shell.answer(activity, "v1")).getJSONArray("data").getJSONObject(0)
        // The four bytes 1, 2, 3, 4 encode to this Base64.
        assertEquals("AQIDBA==", media.getString("base64"))
        assertEquals(4, media.getInt("fileSize"))
        assertEquals("mp4", media.getString("fileType"))
        assertEquals("video", media.getString("type"))
    }

    /**
     * Runs one step. The test picks a blue JPEG through a FileProvider URI, then answers the
     * editor the flow opens with resultCode, a red edited JPEG and description "d" plus step. The
     * step number only names the files and the description. The editor's request is returned.
     */
    private fun pickAndEdit(flow: ClaimCameraFlowActivity, step: Int, resultCode: Int): Intent {
        flow.findViewById<View>(R.id.selectImageButton).performClick()
        val pick = shadowOf(flow).nextStartedActivityForResult.intent
        val picked = FileProvider.getUriForFile(app, "com.ixtatia.broadcast.fileprovider", jpeg("pick$step.jpg", Color.BLUE))
        shadowOf(flow).receiveResult(pick, Activity.RESULT_OK, Intent().setData(picked))
        val edit = shadowOf(flow).nextStartedActivityForResult.intent
        assertEquals(ClaimPhotoEditActivity::class.java.name, edit.component!!.className)
        val edited = jpeg("edited$step.jpg", Color.RED)
        // The extras are given by their string keys, which the flow reads from the editor's
        // result.
        shadowOf(flow).receiveResult(edit, resultCode, Intent().putExtra("result_photo_path", edited.path).putExtra("result_description", "d$step"))
        Shell.idle()
        return edit
    }

    /**
     * Creates record r1 with one group G, then opens that group. The flow is built from the intent
     * the web activity started. The c2 callback is still unanswered until the flow's result is
     * passed back.
     */
    private fun openGroup(activity: WebViewActivity, steps: String): Pair<Intent, ClaimCameraFlowActivity> {
        Shell.post(activity, "createClaimRecord", """{"id":"r1","title":"Car","groups":[{"title":"G","steps":$steps}]}""", "c1")
        Shell.post(activity, "openClaimGroup", """{"group_title":"G"}""", "c2")
        val flowIntent = shadowOf(activity).nextStartedActivityForResult.intent
        val flow = Robolectric.buildActivity(ClaimCameraFlowActivity::class.java, flowIntent).setup().get()
        Shell.idle()
        return flowIntent to flow
    }

    @Test
    fun claimGroupFlowSavesAPhotoPerStepAndFiresGroupFinished() {
        val activity = Shell.start().get()
        val (flowIntent, flow) = openGroup(activity, """[{"title":"S1"},{"title":"S2"}]""")
        pickAndEdit(flow, 0, Activity.RESULT_OK)
        // After the first step is saved, the flow moves on to the second of two.
        assertEquals("2 of 2", flow.findViewById<android.widget.TextView>(R.id.stepIndicatorText).text.toString())
        pickAndEdit(flow, 1, Activity.RESULT_OK)
        // Saving the last step finishes the flow.
        assertTrue(flow.isFinishing)

        // Passes the flow's result to the web activity, as the system would on return.
        shadowOf(activity).receiveResult(flowIntent, shadowOf(flow).resultCode, shadowOf(flow).resultIntent)
        // Waits until exactly one recorded script fires ClaimGroupFinished, then reads its
        // payload.
        val event = Shell.payload(Shell.waitFor { Shell.scripts(activity).singleOrNull { it.contains("triggerEvent(\"ClaimGroupFinished\"") } })
        assertEquals("G", event.getString("group_title"))
        val steps = event.getJSONArray("steps")
        for (i in 0..1) {
            val photo = steps.getJSONObject(i).getJSONArray("photos").getJSONObject(0)
            assertEquals("S${i + 1}", photo.getString("title"))
            assertEquals("d$i", photo.getString("description"))
            assertEquals("WAITING", photo.getString("uploadStatus"))
            // Each saved photo is a file under filesDir/ClaimCamPhotos/<record id>/ named by its
            // uri.
            assertTrue(File(app.filesDir, "ClaimCamPhotos/r1/${photo.getString("uri")}").isFile)
        }
        // The delayed answer to openClaimGroup carries the updated record, with the last step
        // marked FINISHED.
        val record = Shell.payload(Shell.answer(activity, "c2")).getJSONObject("data")
        val answered = record.getJSONArray("groups").getJSONObject(0).getJSONArray("steps")
        assertEquals("FINISHED", answered.getJSONObject(1).getString("status"))
    }

    @Test
    fun addMoreAppendsOnTheStepAndBackToEditReplacesTheLastPhoto() {
        val activity = Shell.start().get()
        // Step M allows several photos, up to 3.
        val (_, flow) = openGroup(activity, """[{"title":"S1"},{"title":"M","isMultiple":true,"maxPhotoNumber":3}]""")
        pickAndEdit(flow, 0, Activity.RESULT_OK)
        // Add-more keeps the flow on step M and appends, so the step arguments 1 and 2 end up as
        // photos d1 and d2 of M.
        pickAndEdit(flow, 1, ClaimPhotoEditActivity.RESULT_CODE_ADD_MORE)
        pickAndEdit(flow, 2, ClaimPhotoEditActivity.RESULT_CODE_ADD_MORE)
        val manager = flowManager(flow)
        assertEquals(listOf("d1", "d2"), manager.getCurrentStep()!!.photos.map { it.description })

        // back to the first step: its photo is edited again and replaced, not appended
        flow.findViewById<View>(R.id.closeButton).performClick()
        val edit = shadowOf(flow).nextStartedActivityForResult.intent
        // Closing goes back to the first step's photo and reopens the editor with its saved
        // description.
        assertEquals("d0", edit.getStringExtra("photo_description"))
        shadowOf(flow).receiveResult(edit, Activity.RESULT_OK, Intent().putExtra("result_photo_path", jpeg("again.jpg", Color.GREEN).path).putExtra("result_description", "again"))
        Shell.idle()
        val first = manager.claimRecord.value!!.groups[0].steps[0].photos
        // The edited photo replaces the first step's only photo rather than adding one.
        assertEquals(listOf("again"), first.map { it.description })
        // Editing the earlier step does not move the flow off step M.
        assertEquals("M", manager.getCurrentStep()!!.title)
    }

    /**
     * ViewModelProvider scoped to the flow activity returns the same ClaimCameraViewModel the
     * activity uses, so its flowManager shows the activity's live state.
     */
    private fun flowManager(flow: ClaimCameraFlowActivity): com.ixtatia.broadcast.claim.ClaimFlowManager {
        val vm = androidx.lifecycle.ViewModelProvider(flow)[com.ixtatia.broadcast.claim.ClaimCameraViewModel::class.java]
        return vm.flowManager
    }

    @Test
    fun openCameraWithImageReturnsTheCapturedPhoto() {
        // A full-size photo: noise makes a JPEG of megabytes, more than a result's binder
        // transaction of about 1 MB carries.
        val random = java.util.Random(1)
        val noise = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888)
        // The seeded Random makes the noise repeatable. OR with Color.BLACK forces full alpha on
        // every pixel.
        noise.setPixels(IntArray(1600 * 1200) { random.nextInt() or Color.BLACK }, 0, 1600, 0, 0, 1600, 1200)
        val frame = File(app.cacheDir, "frame.jpg").apply { outputStream().use { noise.compress(Bitmap.CompressFormat.JPEG, 90, it) } }
        // The property is set before CameraActivity is built and cleared once the camera finishes,
        // so later tests don't see it.
        System.setProperty("camera.frame", frame.path)
        val activity = Shell.start().get()
        Shell.post(activity, "openCamera", """{"mediaType":"image","stepTitle":"Front"}""", "i1")
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        // The step title given to openCamera reaches the camera as the step_title extra.
        assertEquals("Front", request.getStringExtra("step_title"))
        val camera = Robolectric.buildActivity(CameraActivity::class.java, request).setup().get()
        Shell.idle()
        camera.findViewById<View>(R.id.captureButton).performClick()
        // takeIf gives null until the camera activity is finishing, which happens after capture.
        Shell.waitFor { camera.isFinishing.takeIf { it } }
        System.clearProperty("camera.frame")

        // Parceling the result intent measures what the camera hands back. It stays under
        // 1,000,000 bytes, so the photo travels outside the intent.
        val parcel = Parcel.obtain().apply { writeParcelable(shadowOf(camera).resultIntent, 0) }
        assertTrue(parcel.dataSize() < 1_000_000)
        parcel.recycle()
        shadowOf(activity).receiveResult(request, shadowOf(camera).resultCode, shadowOf(camera).resultIntent)
        val media = Shell.payload(Shell.answer(activity, "i1")).getJSONArray("data").getJSONObject(0)
        val bytes = Base64.decode(media.getString("base64"), Base64.NO_WRAP)
        // The answer still carries the full photo, which is over 1 MB, at its original 1600x1200.
        assertTrue(bytes.size > 1_000_000)
        val photo = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        assertEquals(listOf(1600, 1200), listOf(photo.width, photo.height))
        assertEquals(listOf(1600, 1200), listOf(media.getInt("width"), media.getInt("height")))
        assertEquals("image", media.getString("type"))
    }
}
