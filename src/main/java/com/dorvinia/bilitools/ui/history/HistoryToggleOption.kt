/*
 * Pairs a typed option value with the label text shown for it.
 */
package com.dorvinia.bilitools.ui.history

internal data class HistoryToggleOption<T>(
    val value: T,
    val label: String
)
