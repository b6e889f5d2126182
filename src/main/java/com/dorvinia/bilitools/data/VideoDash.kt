/*
 * Moshi-decoded stream listing with video and audio track lists and optional dolby and flac
 * groups.
 */
package com.dorvinia.bilitools.data

import com.squareup.moshi.Json

internal data class VideoDash(
    @param:Json(name = "video") val video: List<DashItem>?,
    @param:Json(name = "audio") val audio: List<DashItem>?,
    @param:Json(name = "dolby") val dolby: DashDolby?,
    @param:Json(name = "flac") val flac: DashFlac?,
)
