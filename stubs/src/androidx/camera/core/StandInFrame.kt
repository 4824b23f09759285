// Plain stand-in for CameraX (androidx.camera.*), which the Maven registry does not serve; the
// camera is a device. It is not CameraX: it has only the classes and members this app calls,
// written from its callers.
//
// The stand-in camera sees one still frame: the image file named by the system property
// "camera.frame" (e.g. -Dcamera.frame=/tmp/frame.png, or System.setProperty in a test), read again
// at every capture, preview and analysis frame. Without the property, or when the file cannot be
// decoded, the frame is plain grey, 640x480.
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import java.io.ByteArrayOutputStream

internal object StandInFrame {
    const val PROPERTY = "camera.frame"
    private const val GREY_WIDTH = 640
    private const val GREY_HEIGHT = 480

    /** The frame as the camera sees it, upright (rotation 0). */
    fun bitmap(): Bitmap {
        val path = System.getProperty(PROPERTY)
        val decoded = if (path.isNullOrEmpty()) null else BitmapFactory.decodeFile(path)
        return decoded ?: Bitmap.createBitmap(GREY_WIDTH, GREY_HEIGHT, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.GRAY)
        }
    }

    /** The frame encoded as ImageCapture's output is: a JPEG. */
    fun jpeg(): ByteArray {
        val out = ByteArrayOutputStream()
        bitmap().compress(Bitmap.CompressFormat.JPEG, 95, out)
        return out.toByteArray()
    }
}
