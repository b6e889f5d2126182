package com.dorvinia.bilitools.data.model

enum class VideoCodec {
    Avc,
    Hevc,
    Av1,
}
