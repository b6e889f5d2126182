/*
 * A video stream's dimensions, as the site's API gives them.
 */
package com.dorvinia.bilitools.data

import com.squareup.moshi.Json

internal data class VideoDimension(
    @param:Json(name = "width") val width: Int,
    @param:Json(name = "height") val height: Int,
    @param:Json(name = "rotate") val rotate: Int,
)
