/*
 * Page-list response envelope with a status code, an optional message and a nullable list of
 * pages.
 */
package com.dorvinia.bilitools.data

import com.squareup.moshi.Json

internal data class VideoPageListResponse(
    @param:Json(name = "code")
    val code: Int,
    @param:Json(name = "message")
    val message: String?,
    @param:Json(name = "data")
    val data: List<VideoPageInfo>?
)
