/*
 * Holds a title with nullable content and an optional error message, which defaults to null.
 */
package com.dorvinia.bilitools.ui.parse

internal data class AiSummaryCopyEntry(
    val title: String,
    val content: String?,
    val error: String? = null,
)
