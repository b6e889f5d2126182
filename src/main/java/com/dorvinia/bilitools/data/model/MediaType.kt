/*
 * The kinds of media a link can lead to, and what each can be downloaded as.
 */
package com.dorvinia.bilitools.data.model

enum class MediaType {
    Video,
    Bangumi,
    Music,
    Opus,
}

/** What each kind of media can be downloaded as. */
fun MediaType.getCapabilities(): MediaCapabilities = when (this) {
    MediaType.Video -> MediaCapabilities(
        supportsPlaybackStream = true, supportsSubtitleExport = true, supportsAiSummaryExport = true,
        supportsNfoExport = true, supportsDanmakuExport = true, supportsAuxiliaryImageExport = true,
    )
    MediaType.Bangumi -> MediaCapabilities(
        supportsPlaybackStream = true, supportsSubtitleExport = true, supportsNfoExport = true,
        supportsDanmakuExport = true, supportsAuxiliaryImageExport = true,
    )
    MediaType.Music -> MediaCapabilities(supportsPlaybackStream = true, supportsNfoExport = true, supportsAuxiliaryImageExport = true)
    MediaType.Opus -> MediaCapabilities(supportsOpusExport = true, supportsAuxiliaryImageExport = true)
}
