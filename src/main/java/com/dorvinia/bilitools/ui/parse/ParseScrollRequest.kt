/*
 * Scroll target holding a page, an id and an optional item index.
 */
package com.dorvinia.bilitools.ui.parse

data class ParseScrollRequest(
    val page: Int,
    val id: Int,
    val itemIndex: Int? = null,
)
