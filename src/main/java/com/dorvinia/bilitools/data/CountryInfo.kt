/*
 * Plain value pairing a numeric country id with its display name.
 */
package com.dorvinia.bilitools.data

data class CountryInfo(
    val id: Int,
    val name: String,
)
