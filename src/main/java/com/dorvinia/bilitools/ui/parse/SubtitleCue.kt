/*
 * One subtitle line with its text and start time in milliseconds.
 */
package com.dorvinia.bilitools.ui.parse

data class SubtitleCue(
    val startMillis: Long,
    val text: String,
)
