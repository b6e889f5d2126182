package com.dorvinia.bilitools.data.model

/** An article or opus post: its text as Markdown and its images. */
data class OpusDocument(
    val title: String,
    val markdown: String,
    val imageUrls: List<String>,
)
