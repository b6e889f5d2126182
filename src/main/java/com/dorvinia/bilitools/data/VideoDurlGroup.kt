/*
 * Moshi model pairing one quality code with a durl list that may be null.
 */
package com.dorvinia.bilitools.data

import com.squareup.moshi.Json

internal data class VideoDurlGroup(
    @param:Json(name = "quality")
    val quality: Int,
    @param:Json(name = "durl")
    val durl: List<VideoDurl>?
)
