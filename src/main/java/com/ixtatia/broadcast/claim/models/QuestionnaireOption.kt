/*
 * Holds the option text plus nextType and nextId strings, all required and non-null.
 */
package com.ixtatia.broadcast.claim.models

data class QuestionnaireOption(
    val text: String,
    val nextType: String,
    val nextId: String
)
