/*
 * Wraps the dolby audio track list, which is null when its JSON key is absent.
 */
package com.dorvinia.bilitools.data

import com.squareup.moshi.Json

internal data class DashDolby(
    @param:Json(name = "audio") val audio: List<DashItem>?,
)
