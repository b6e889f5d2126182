/*
 * Pairs an integer id with a label; data class equality compares both fields.
 */
package com.dorvinia.bilitools.ui.parse

data class AudioOption(
    val id: Int,
    val label: String,
)
