/*
 * Moshi model for play-URL data, holding the served quality, the accepted qualities and the stream
 * sources.
 */
package com.dorvinia.bilitools.data

import com.squareup.moshi.Json

/**
 * Sources may come as dash, as a flat durl list or as durls grouped by quality, and all of them
 * are nullable.
 */
internal data class VideoPlayUrlData(
    @param:Json(name = "quality")
    val quality: Int?,
    @param:Json(name = "accept_quality")
    val acceptQuality: List<Int>?,
    @param:Json(name = "accept_description")
    val acceptDescription: List<String>?,
    @param:Json(name = "accept_format")
    val acceptFormat: String?,
    @param:Json(name = "durls")
    val durls: List<VideoDurlGroup>?,
    @param:Json(name = "durl")
    val durl: List<VideoDurl>?,
    @param:Json(name = "dash")
    val dash: VideoDash?
)
