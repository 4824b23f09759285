/*
 * Puts a list of UploadPhotoModel entries under one title, nested inside ClaimRecordUploadModel.
 */
package com.ixtatia.broadcast.claim.models

data class UploadGroupModel(
    val title: String,
    val photos: List<UploadPhotoModel>
)
