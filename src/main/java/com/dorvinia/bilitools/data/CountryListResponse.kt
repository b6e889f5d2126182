/*
 * Top-level JSON envelope decoded by Moshi: a status code, an optional message and optional
 * country data.
 */
package com.dorvinia.bilitools.data

import com.squareup.moshi.Json

internal data class CountryListResponse(
    @param:Json(name = "code") val code: Int,
    @param:Json(name = "message") val message: String?,
    @param:Json(name = "data") val data: CountryListData?,
)
