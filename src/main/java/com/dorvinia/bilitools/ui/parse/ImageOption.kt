/*
 * Holds a selectable image's id, shown label and URL, compared by value.
 */
package com.dorvinia.bilitools.ui.parse

data class ImageOption(
    val id: String,
    val label: String,
    val url: String
)
