// Plain stand-in for CameraX (androidx.camera.*), which the Maven registry does not serve; the
// camera is a device. See androidx/camera/core/StandInFrame.kt for the frame it sees.
package androidx.camera.view

import android.content.Context
import android.os.Looper
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.camera.core.Preview

/** Shows the frame of the Preview it is the surface provider of, cropped to fill the view. */
class PreviewView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    private val frameView = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }

    init {
        addView(frameView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    val surfaceProvider = Preview.SurfaceProvider { frame ->
        if (Looper.myLooper() == Looper.getMainLooper()) {
            frameView.setImageBitmap(frame)
        } else {
            frameView.post { frameView.setImageBitmap(frame) }
        }
    }
}
