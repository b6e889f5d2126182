package com.dorvinia.bilitools.data.model

enum class OutputType {
    AudioVideo,
    VideoOnly,
    AudioOnly,
}
