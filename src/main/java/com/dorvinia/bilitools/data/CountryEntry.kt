/*
 * One country of the sign-in country list, as the site's API gives it.
 */
package com.dorvinia.bilitools.data

import com.squareup.moshi.Json

internal data class CountryEntry(
    @param:Json(name = "id") val id: Int,
    @param:Json(name = "cname") val cname: String,
    @param:Json(name = "country_id") val countryId: String,
)
