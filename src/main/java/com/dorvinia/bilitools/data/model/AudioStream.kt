/*
 * One audio stream of a media: its quality id, bandwidth and URLs.
 */
package com.dorvinia.bilitools.data.model

data class AudioStream(
    val id: Int,
    val bandwidth: Long?,
    val url: String = "",
    val backupUrls: List<String> = emptyList(),
)
