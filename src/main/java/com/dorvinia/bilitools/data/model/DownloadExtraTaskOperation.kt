/*
 * The kinds of extra (non-media) download tasks.
 */
package com.dorvinia.bilitools.data.model

enum class DownloadExtraTaskOperation {
    SubtitleDiscovery,
    AiSummary,
    Nfo,
    Danmaku,
    Image,
    Opus,
}
