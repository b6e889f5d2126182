/*
 * A country choice as a numeric id plus label, compared by value as a data class.
 */
package com.dorvinia.bilitools.ui.login

internal data class CountryOption(
    val id: Int,
    val label: String,
)
