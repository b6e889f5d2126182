package com.dorvinia.bilitools.data.model

enum class DownloadExtraTaskOperation {
    SubtitleDiscovery,
    AiSummary,
    Nfo,
    Danmaku,
    Image,
    Opus,
}
