/*
 * Wraps the JSON "honor" array as honors, which is null when the key is missing.
 */
package com.dorvinia.bilitools.data

import com.squareup.moshi.Json

internal data class VideoHonorReply(
    @param:Json(name = "honor")
    val honors: List<VideoHonor>? = null
)
