/*
 * The extras chosen for the last queued download, by preference group; a new parse starts from the
 * groups that DownloadPreferenceMemorySettings remembers. Image choices are kept by kind (cover,
 * avatar, frame, image).
 */
package com.dorvinia.bilitools.data

data class DownloadChoices(
    val embedSubtitles: Boolean = false,
    val embedLyrics: Boolean = false,
    val subtitles: Boolean = false,
    val aiSummary: Boolean = false,
    val nfoCollection: Boolean = false,
    val nfoSingle: Boolean = false,
    val danmakuLive: Boolean = false,
    val danmakuHistory: Boolean = false,
    val imageKinds: Set<String> = emptySet(),
    val opusContent: Boolean = true,
    val opusImages: Boolean = true,
)
