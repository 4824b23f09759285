/*
 * Pairs a record title with its list of UploadGroupModel groups.
 */
package com.ixtatia.broadcast.claim.models

data class ClaimRecordUploadModel(
    val title: String,
    val groups: List<UploadGroupModel>
)
