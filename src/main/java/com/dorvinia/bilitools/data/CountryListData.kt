/*
 * Moshi-decoded payload with two country entry lists; either may be null.
 */
package com.dorvinia.bilitools.data

import com.squareup.moshi.Json

internal data class CountryListData(
    @param:Json(name = "common") val common: List<CountryEntry>?,
    @param:Json(name = "others") val others: List<CountryEntry>?,
)
