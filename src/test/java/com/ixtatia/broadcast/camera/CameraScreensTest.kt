/*
 * Tests the camera screens: each captured or previewed frame is the PNG whose path the
 * camera.frame system property names. setUp grants CAMERA and writes a 64×48 solid frame before
 * every test, and tearDown clears the property so it cannot leak into the next test. Single
 * screens are built with Robolectric, and their results are read from the shadow's result code and
 * intent after waiting for the activity to finish. The QR scanner and the claim flow are reached
 * as the page would reach them, through a WebViewActivity bridge call whose started-for-result
 * intent the test then builds itself. The last test lays the screens out at a phone size and
 * checks that the controls fit.
 */
package com.ixtatia.broadcast.camera

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import androidx.camera.core.ImageCapture
import androidx.camera.view.PreviewView
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.ixtatia.broadcast.R
import com.ixtatia.broadcast.RecordingWebView
import com.ixtatia.broadcast.Shell
import com.ixtatia.broadcast.claim.ClaimCameraFlowActivity
import com.ixtatia.broadcast.claim.ClaimPhotoEditActivity
import java.io.File
import java.util.HashMap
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

/** The camera screens on the CameraX stand-in, whose frame is an image made for each test. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class CameraScreensTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Granted before each test so the screens' camera permission check passes without a
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // The 64×48 dimensions are what the later width and height assertions expect, including
        // the 48×48 square crop.
        setFrame(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 40, 40)) })
    }

    @After
    fun tearDown() {
        // Cleared so a frame set here is not read by another test; the scan test also clears it
        // mid-test to get a frame with no code.
        System.clearProperty("camera.frame")
    }

    /**
     * The frame is written as a PNG into the cache dir and the property points at that file; PNG
     * ignores the quality value of 100.
     */
    private fun setFrame(frame: Bitmap) {
        val file = File.createTempFile("frame", ".png", app.cacheDir)
        file.outputStream().use { frame.compress(Bitmap.CompressFormat.PNG, 100, it) }
        System.setProperty("camera.frame", file.path)
    }

    /**
     * The resource id the button's current drawable came from, which is how the flash state is
     * read.
     */
    private fun icon(button: ImageButton) = shadowOf(button.drawable).createdFromResId

    /**
     * Polls the main looper until the activity is finishing, then returns it.
     */
    private fun finished(activity: Activity) = Shell.waitFor { activity.takeIf { it.isFinishing } }

    @Test
    fun cameraActivityShowsTheStepCyclesFlashAndReturnsTheCapture() {
        val intent = Intent(app, CameraActivity::class.java)
            .putExtra(CameraActivity.EXTRA_STEP_TITLE, "Front")
            .putExtra(CameraActivity.EXTRA_STEP_DESCRIPTION, "Whole car")
        val camera = Robolectric.buildActivity(CameraActivity::class.java, intent).setup().get()
        assertEquals("Front\nWhole car", camera.findViewById<TextView>(R.id.guideText).text.toString())

        val flash = camera.findViewById<ImageButton>(R.id.flashButton)
        // Three clicks walk the whole flash cycle: on, auto, off.
        val icons = (1..3).map { flash.performClick(); icon(flash) }
        assertEquals(listOf(R.drawable.ic_flash_on, R.drawable.ic_flash_auto, R.drawable.ic_flash_off), icons)

        camera.findViewById<View>(R.id.captureButton).performClick()
        finished(camera)
        val result = shadowOf(camera).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(camera).resultCode)
        // The result reports the frame's 64×48 size, a file URI inside filesDir and an
        // EXTRA_FILE_SIZE equal to the saved file's length.
        assertEquals(64 to 48, result.getIntExtra("image_width", 0) to result.getIntExtra("image_height", 0))
        val file = File(Uri.parse(result.getStringExtra(CameraActivity.EXTRA_IMAGE_URI)).path!!)
        assertEquals(camera.filesDir, file.parentFile)
        assertEquals(64 to 48, BitmapFactory.decodeFile(file.path).let { it.width to it.height })
        assertEquals(file.length().toInt(), result.getIntExtra(CameraActivity.EXTRA_FILE_SIZE, -1))

        // A fresh screen with the same intent checks that the close button cancels.
        val closed = Robolectric.buildActivity(CameraActivity::class.java, intent).setup().get()
        closed.findViewById<View>(R.id.closeButton).performClick()
        assertTrue(closed.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(closed).resultCode)
    }

    @Test
    fun scanQRCodeAnswersThePageWithTheCodeTextOrACancel() {
        // The text is encoded as a 240×240 bit matrix and painted pixel by pixel, black for set
        // bits, into the frame the scanner will see.
        val matrix = QRCodeWriter().encode("claim-4711", BarcodeFormat.QR_CODE, 240, 240)
        setFrame(Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888).apply {
            for (x in 0 until 240) for (y in 0 until 240) setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        })
        val web = Shell.start().get()

        Shell.post(web, "scanQRCode", "{}", "q1")
        // Robolectric does not launch started activities, so the scanner is built from the intent
        // the bridge started for result, and its result is then handed back to the web activity.
        val scanIntent = shadowOf(web).nextStartedActivityForResult.intent
        val scan = Robolectric.buildActivity(QRScanActivity::class.java, scanIntent).setup()
        // The scanner shows no action bar.
        assertNull(scan.get().supportActionBar)
        finished(scan.get())
        shadowOf(web).receiveResult(scanIntent, shadowOf(scan.get()).resultCode, shadowOf(scan.get()).resultIntent)
        // The q1 answer to the page carries the decoded text.
        assertTrue(Shell.answer(web, "q1").contains("claim-4711"))
        scan.destroy()

        System.clearProperty("camera.frame") // no code in view: a grey frame
        Shell.post(web, "scanQRCode", "{}", "q2")
        val cancelIntent = shadowOf(web).nextStartedActivityForResult.intent
        val cancel = Robolectric.buildActivity(QRScanActivity::class.java, cancelIntent).setup()
        // With no code in view the close button is used, and the page's answer reports a cancelled
        // scan.
        cancel.get().findViewById<View>(R.id.closeButton).performClick()
        shadowOf(web).receiveResult(cancelIntent, shadowOf(cancel.get()).resultCode, shadowOf(cancel.get()).resultIntent)
        assertTrue(Shell.answer(web, "q2").contains("Scan cancelled"))
        cancel.destroy()
    }

    @Test
    fun claimCameraActivityReturnsThePhotoOrCancels() {
        // A HashMap is passed because the params extra is Serializable; stepTitle and
        // stepDescription fill the two text views.
        val params = HashMap<String, Any?>(mapOf("stepTitle" to "Plate", "stepDescription" to "Rear plate"))
        val intent = Intent(app, ClaimCameraActivity::class.java).putExtra(ClaimCameraActivity.EXTRA_PARAMS, params)
        val claim = Robolectric.buildActivity(ClaimCameraActivity::class.java, intent).setup().get()
        assertEquals("Plate", claim.findViewById<TextView>(R.id.stepTitleText).text.toString())
        assertEquals("Rear plate", claim.findViewById<TextView>(R.id.stepDescriptionText).text.toString())
        val flash = claim.findViewById<ImageButton>(R.id.flashButton)
        flash.performClick()
        assertEquals(R.drawable.ic_flash_on, icon(flash))

        // The main looper is run so work queued during setup has finished before capture is
        // pressed.
        Shell.idle()
        claim.findViewById<View>(R.id.captureButton).performClick()
        finished(claim)
        assertEquals(Activity.RESULT_OK, shadowOf(claim).resultCode)
        // The result photo is a serializable map holding path, size (the file length as a Long),
        // width and height.
        val photo = shadowOf(claim).resultIntent.getSerializableExtra(ClaimCameraActivity.RESULT_PHOTO, HashMap::class.java)!!
        val file = File(photo["path"] as String)
        assertEquals(claim.filesDir, file.parentFile)
        assertEquals(file.length(), photo["size"])
        assertEquals(64 to 48, photo["width"] to photo["height"])
        assertEquals(64, BitmapFactory.decodeFile(file.path).width)

        // A CameraService whose camera is already set up still shows a preview started later.
        val service = CameraService(claim, claim)
        Shell.idle()
        val later = PreviewView(claim, null)
        service.startWithPreview(later)
        // The preview appears as an ImageView at child 0 of the PreviewView, so the wait ends once
        // it has a drawable.
        Shell.waitFor { (later.getChildAt(0) as ImageView).drawable }
        service.cleanup()

        val closed = Robolectric.buildActivity(ClaimCameraActivity::class.java, intent).setup().get()
        closed.findViewById<View>(R.id.closeButton).performClick()
        assertEquals(Activity.RESULT_CANCELED to true, shadowOf(closed).resultCode to closed.isFinishing)
        // Pressing back cancels in the same way as the close button.
        val back = Robolectric.buildActivity(ClaimCameraActivity::class.java, intent).setup().get()
        back.onBackPressedDispatcher.onBackPressed()
        assertEquals(Activity.RESULT_CANCELED to true, shadowOf(back).resultCode to back.isFinishing)
    }

    /** The claim photo flow as openClaimGroup starts it, on a record with two steps. */
    private fun startClaimFlow(): ActivityController<ClaimCameraFlowActivity> {
        val web = Shell.start().get()
        // A record with one group "G" of two steps is created first. openClaimGroup then selects
        // the group by group_title and starts the flow for result.
        Shell.post(web, "createClaimRecord", """{"id":"r1","title":"Car","groups":[{"title":"G","steps":[{"title":"S1"},{"title":"S2"}]}]}""", "c1")
        Shell.post(web, "openClaimGroup", """{"group_title":"G"}""", "c2")
        val flowIntent = shadowOf(web).nextStartedActivityForResult.intent
        return Robolectric.buildActivity(ClaimCameraFlowActivity::class.java, flowIntent).setup()
    }

    @Test
    fun claimFlowCaptureOpensTheEditorOnASquareCropOfTheFrame() {
        val controller = startClaimFlow()
        // Flash on, then the screen is made anew (as on rotation): the new capture still flashes.
        controller.get().findViewById<View>(R.id.flashButton).performClick()
        // recreate rebuilds the activity. The flash icon and the private imageCapture field, read
        // by reflection, must both still show FLASH_MODE_ON.
        val flow = controller.recreate().get()
        Shell.idle()
        assertEquals(R.drawable.ic_flash_on, icon(flow.findViewById(R.id.flashButton)))
        val capture = ClaimCameraFlowActivity::class.java.getDeclaredField("imageCapture").apply { isAccessible = true }
        assertEquals(ImageCapture.FLASH_MODE_ON, (capture.get(flow) as ImageCapture).flashMode)

        flow.findViewById<View>(R.id.captureButton).performClick()
        // A capture starts ClaimPhotoEditActivity for result, with photo_path naming the saved
        // crop. The shorter side of the 64×48 frame gives a 48×48 square.
        val edit = Shell.waitFor { shadowOf(flow).nextStartedActivityForResult }.intent
        assertEquals(ClaimPhotoEditActivity::class.java.name, edit.component!!.className)
        val photo = BitmapFactory.decodeFile(edit.getStringExtra("photo_path"))
        assertEquals(48 to 48, photo.width to photo.height)
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    fun cameraScreensShowTheirControlsWhollyOnAPhoneWithoutTheAppBar() {
        val flow = startClaimFlow().get()
        // These two screens are started with no extras, only to be laid out.
        val camera = Robolectric.buildActivity(CameraActivity::class.java).setup().get()
        val claim = Robolectric.buildActivity(ClaimCameraActivity::class.java).setup().get()
        Shell.idle()
        // Each control must be shown with a non-zero size and lie wholly inside the decor view.
        // For example, at 360dp and xhdpi the window is 720 px wide, so a button's left edge plus
        // its width must not pass 720.
        fun assertInside(activity: androidx.appcompat.app.AppCompatActivity, vararg ids: Int) {
            assertNull(activity.supportActionBar)
            val window = activity.window.decorView
            for (id in ids) {
                val view = activity.findViewById<View>(id)
                val at = IntArray(2).also { view.getLocationInWindow(it) }
                assertTrue(view.isShown && view.width > 0 && view.height > 0)
                assertTrue(at[0] >= 0 && at[1] >= 0 && at[0] + view.width <= window.width && at[1] + view.height <= window.height)
            }
        }
        assertInside(flow, R.id.captureButton, R.id.selectImageButton, R.id.closeButton, R.id.flashButton)
        assertInside(camera, R.id.closeButton, R.id.flashButton)
        assertInside(claim, R.id.closeButton, R.id.flashButton)
    }
}
