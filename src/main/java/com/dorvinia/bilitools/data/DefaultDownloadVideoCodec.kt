package com.dorvinia.bilitools.data

enum class DefaultDownloadVideoCodec {
    Avc,
    Hevc,
    Av1,
}
