/*
 * Play-URL response envelope. VideoPlayUrlData may arrive under data or result, and both are
 * nullable, while message is required.
 */
package com.dorvinia.bilitools.data

import com.squareup.moshi.Json

internal data class VideoPlayUrlResponse(
    @param:Json(name = "code")
    val code: Int,
    @param:Json(name = "message")
    val message: String,
    @param:Json(name = "data")
    val data: VideoPlayUrlData?,
    @param:Json(name = "result")
    val result: VideoPlayUrlData?
)
