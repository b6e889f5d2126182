/*
 * The streams a download starts with before the user picks others.
 */
package com.dorvinia.bilitools.data

data class DefaultDownloadQualitySettings(
    val mode: DownloadQualityMode = DownloadQualityMode.Highest,
    val resolutionId: Int = 80,
    val audioBitrateId: Int = 30280,
    val codec: DefaultDownloadVideoCodec = DefaultDownloadVideoCodec.Avc,
)
