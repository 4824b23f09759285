/*
 * Carries one claim record, where every field except id has a default, such as type "local" and
 * uploadStatus "WAITING", and only groups can be reassigned.
 */
package com.ixtatia.broadcast.claim.models

data class ClaimRecordModel(
    val id: String,
    val type: String = "local",
    val claimId: String? = null,
    val recordId: String? = null,
    val title: String = "",
    val description: String = "",
    val uploadStatus: String = "WAITING",
    var groups: List<CRGroup> = listOf(),
    val createdAt: String = "",
    val updatedAt: String = ""
)
