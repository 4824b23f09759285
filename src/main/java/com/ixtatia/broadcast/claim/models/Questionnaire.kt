/*
 * Holds a question's id and text with its list of QuestionnaireOption choices.
 */
package com.ixtatia.broadcast.claim.models

data class Questionnaire(
    val id: String,
    val text: String,
    val options: List<QuestionnaireOption>
)
