/*
 * Moshi model for one honor entry, where both fields default to null when absent.
 */
package com.dorvinia.bilitools.data

import com.squareup.moshi.Json

internal data class VideoHonor(
    @param:Json(name = "type")
    val type: Int? = null,
    @param:Json(name = "desc")
    val description: String? = null
)
