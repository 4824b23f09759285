/*
 * Describes one photo with its upload state and file details.
 */
package com.ixtatia.broadcast.claim.models

data class CRPhoto(
    val title: String = "",
    val photoId: Int = 0,
    var description: String = "",
    val uri: String? = null,
    val uploadStatus: String = "WAITING",
    val fileType: String = "jpg",
    val size: Long = 0
) {
    /**
     * Id mirrors photoId, default 0.
     */
    val id: Int
        get() = photoId
}
