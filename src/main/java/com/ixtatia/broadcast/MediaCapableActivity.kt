package com.ixtatia.broadcast

import android.net.Uri
import androidx.activity.result.ActivityResultLauncher

/**
 * What CameraPlugin needs from its host activity to pick, photograph or record media.
 */
interface MediaCapableActivity {
    var onMediaResult: ((Uri) -> Unit)?
    var onError: ((String) -> Unit)?
    val pickMediaLauncher: ActivityResultLauncher<String>
    val takePictureLauncher: ActivityResultLauncher<Uri>
    val captureVideoLauncher: ActivityResultLauncher<Uri>
    fun requestCameraPermission(onGranted: () -> Unit, onDenied: () -> Unit)
    fun setCurrentMediaUri(uri: Uri)
}
