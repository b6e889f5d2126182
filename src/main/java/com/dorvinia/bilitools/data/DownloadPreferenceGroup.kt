/*
 * The groups of download choices that can be remembered between downloads.
 */
package com.dorvinia.bilitools.data

enum class DownloadPreferenceGroup {
    Embedding,
    MiscExports,
    Nfo,
    Danmaku,
    Images,
    Opus,
}
