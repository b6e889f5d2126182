package com.dorvinia.bilitools.data

/**
 * Outcome of one content embedding attempt.
 */
data class EmbeddedContentResult(
    val issues: Set<EmbeddedContentIssue> = emptySet(),
    val subtitleTitles: List<String> = emptyList(),
    val lyricsSource: String? = null,
    val incompleteSubtitleTitles: List<String> = emptyList(),
)
