/*
 * Groups steps under a title; steps stays reassignable after construction.
 */
package com.ixtatia.broadcast.claim.models

data class CRGroup(
    val title: String,
    val titleEn: String? = null,
    val description: String? = null,
    val icon: String? = null,
    val isOptional: Boolean = false,
    var steps: List<CRStep> = emptyList()
) {
    /**
     * Identity is the title itself.
     */
    val id: String
        get() = title
}
