/*
 * One video stream of a media: its quality id, format, codec, bandwidth, URLs and size.
 */
package com.dorvinia.bilitools.data.model

data class VideoStream(
    val id: Int,
    val format: StreamFormat,
    val codec: VideoCodec?,
    val bandwidth: Long?,
    val url: String = "",
    val backupUrls: List<String> = emptyList(),
    val width: Int? = null,
    val height: Int? = null,
)
