/*
 * An article or opus post: its text as Markdown and its images.
 */
package com.dorvinia.bilitools.data.model

data class OpusDocument(
    val title: String,
    val markdown: String,
    val imageUrls: List<String>,
)
