/*
 * Describes one step within a group, holding its photos and display options; photos is
 * reassignable.
 */
package com.ixtatia.broadcast.claim.models

data class CRStep(
    val title: String,
    val titleEn: String? = null,
    val status: String = "NOT_FINISH",
    val isMultiple: Boolean = false,
    val maxPhotoNumber: Int? = null,
    val activeIcon: String? = null,
    val inactiveIcon: String? = null,
    val overlayUrl: String? = null,
    val examplePhotoName: String? = null,
    val exampleDescription: List<String> = emptyList(),
    var photos: List<CRPhoto> = ArrayList()
) {
    /**
     * Like CRGroup, identity is the title, so equal titles give equal ids.
     */
    val id: String
        get() = title
}
