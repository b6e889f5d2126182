/*
 * Moshi model for a video owner. Name, mid and face have no defaults, so each one is required.
 */
package com.dorvinia.bilitools.data

import com.squareup.moshi.Json

internal data class VideoOwner(
    @param:Json(name = "name")
    val name: String,
    @param:Json(name = "mid")
    val mid: Long,
    @param:Json(name = "face")
    val face: String
)
