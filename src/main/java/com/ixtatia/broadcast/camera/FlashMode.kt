/*
 * Maps the three flash choices onto CameraX ImageCapture flash constants, which takePhoto sets
 * before each capture.
 */
package com.ixtatia.broadcast.camera

import androidx.camera.core.ImageCapture

enum class FlashMode {
    AUTO, ON, OFF;

    fun toCameraXFlashMode(): Int {
        return when (this) {
            AUTO -> ImageCapture.FLASH_MODE_AUTO
            ON -> ImageCapture.FLASH_MODE_ON
            OFF -> ImageCapture.FLASH_MODE_OFF
        }
    }
}
