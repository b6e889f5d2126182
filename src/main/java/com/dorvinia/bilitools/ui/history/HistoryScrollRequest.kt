/*
 * Holds a target page and an id, and is compared by value.
 */
package com.dorvinia.bilitools.ui.history

data class HistoryScrollRequest(
    val page: Int,
    val id: Int
)
