/*
 * Lists a record's photos by id, each with a path and an uploaded flag.
 */
package com.ixtatia.broadcast.claim.models

data class PhotosInRecordResponse(
    val id: Int,
    val photos: List<PhotoStatus>
) {
    data class PhotoStatus(
        val id: Int,
        val path: String,
        val uploaded: Boolean
    )
}
