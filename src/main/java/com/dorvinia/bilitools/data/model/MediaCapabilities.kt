/*
 * What a kind of media can be downloaded as: a playback stream, and which extras it offers.
 */
package com.dorvinia.bilitools.data.model

data class MediaCapabilities(
    val supportsPlaybackStream: Boolean = false,
    val supportsOpusExport: Boolean = false,
    val supportsSubtitleExport: Boolean = false,
    val supportsAiSummaryExport: Boolean = false,
    val supportsNfoExport: Boolean = false,
    val supportsDanmakuExport: Boolean = false,
    val supportsAuxiliaryImageExport: Boolean = false,
)

/** The same lookup as [getCapabilities], as a property. */
val MediaType.capabilities: MediaCapabilities get() = getCapabilities()
