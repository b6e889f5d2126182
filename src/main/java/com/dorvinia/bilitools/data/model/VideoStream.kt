package com.dorvinia.bilitools.data.model

data class VideoStream(
    val id: Int,
    val format: StreamFormat,
    val codec: VideoCodec?,
    val bandwidth: Long?,
)
