/*
 * Problems an embedding attempt can report, collected in the issues set of EmbeddedContentResult.
 */
package com.dorvinia.bilitools.data

enum class EmbeddedContentIssue {
    Cover,
    LyricsUnavailable,
    LyricsFailed,
    SubtitlesUnavailable,
    SubtitlesFailed,
    SubtitlesPartiallyFailed,
    SubtitlesUnsupportedContainer,
    WriteFailed,
    UnsupportedFormat,
}
