/*
 * Pairs a shown label with the typed value a choice selects.
 */
package com.dorvinia.bilitools.ui.parse

internal data class DropdownOption<T>(
    val label: String,
    val value: T
)
