/*
 * Holds the title and description of one photo within an UploadGroupModel.
 */
package com.ixtatia.broadcast.claim.models

data class UploadPhotoModel(
    val title: String,
    val description: String
)
