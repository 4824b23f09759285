// Plain stand-in for CameraX (androidx.camera.*), which the Maven registry does not serve; the
// camera is a device. See StandInFrame.kt for the frame it sees.
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.nio.ByteBuffer

/** One JPEG image of the stand-in frame; all its bytes sit in plane 0. */
class ImageProxy internal constructor(
    private val jpeg: ByteArray,
    private val onClose: () -> Unit = {}
) : AutoCloseable {

    class PlaneProxy internal constructor(val buffer: ByteBuffer)

    private var closed = false

    val planes: Array<PlaneProxy> = arrayOf(PlaneProxy(ByteBuffer.wrap(jpeg)))

    /** The frame is always upright. */
    val imageInfo = ImageInfo(rotationDegrees = 0)

    fun toBitmap(): Bitmap {
        check(!closed) { "Image is already closed" }
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
    }

    override fun close() {
        if (closed) return
        closed = true
        onClose()
    }
}

class ImageInfo internal constructor(val rotationDegrees: Int)
