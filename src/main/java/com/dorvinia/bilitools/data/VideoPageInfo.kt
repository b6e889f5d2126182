/*
 * Moshi model for one video page, identified by cid and page number.
 */
package com.dorvinia.bilitools.data

import com.squareup.moshi.Json

/**
 * cid, page and duration are required, while dimension and firstFrame default to null when their
 * keys are missing.
 */
internal data class VideoPageInfo(
    @param:Json(name = "cid")
    val cid: Long,
    @param:Json(name = "page")
    val page: Int,
    @param:Json(name = "part")
    val part: String?,
    @param:Json(name = "duration")
    val duration: Int,
    @param:Json(name = "ctime")
    val ctime: Long?,
    @param:Json(name = "dimension")
    val dimension: VideoDimension? = null,
    @param:Json(name = "first_frame")
    val firstFrame: String? = null
)
