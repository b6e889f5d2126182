/*
 * Moshi JSON shapes: a quality group lists entries, each with a url, optional backup urls and an
 * optional size.
 */
package com.dorvinia.bilitools.data

import com.squareup.moshi.Json

internal data class VideoDurl(
    @Json(name = "url") val url: String,
    @Json(name = "backup_url") val backupUrl: List<String>?,
    @Json(name = "size") val size: Long?
)

private data class DurlGroup(
    @Json(name = "quality") val quality: Int,
    @Json(name = "durl") val durl: List<VideoDurl>?
)
