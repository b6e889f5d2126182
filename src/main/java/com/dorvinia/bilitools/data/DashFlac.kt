/*
 * Holds a single flac audio track rather than a list, and is null if absent.
 */
package com.dorvinia.bilitools.data

import com.squareup.moshi.Json

internal data class DashFlac(
    @param:Json(name = "audio") val audio: DashItem?,
)
