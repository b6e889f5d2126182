/*
 * One decoded stream track, holding its id, primary and backup URLs, bandwidth, codec and video
 * dimensions.
 */
package com.dorvinia.bilitools.data

import com.squareup.moshi.Json

/**
 * Camel-case and snake_case URL keys map to separate fields, and only id is non-null.
 */
internal data class DashItem(
    @param:Json(name = "id") val id: Int,
    @param:Json(name = "baseUrl") val baseUrl: String?,
    @param:Json(name = "base_url") val baseUrlAlt: String?,
    @param:Json(name = "backupUrl") val backupUrl: List<String>?,
    @param:Json(name = "backup_url") val backupUrlAlt: List<String>?,
    @param:Json(name = "bandwidth") val bandwidth: Long?,
    @param:Json(name = "codecid") val codecid: Int?,
    @param:Json(name = "width") val width: Int?,
    @param:Json(name = "height") val height: Int?,
    @param:Json(name = "frameRate") val frameRate: String?,
)
