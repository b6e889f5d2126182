package com.dorvinia.bilitools.data

/** The groups of download choices that can be remembered between downloads. */
enum class DownloadPreferenceGroup {
    Embedding,
    MiscExports,
    Nfo,
    Danmaku,
    Images,
    Opus,
}
