package com.ixtatia.broadcast.camera

/**
 * Delegate protocol for ClaimCameraActivity
 */
interface ClaimCameraDelegate {
    /**
     * ClaimCameraActivity finishes after either callback.
     */
    fun didTakePhoto(result: Map<String, Any?>)
    fun didCancel()
}
