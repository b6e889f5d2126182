/*
 * One subtitle track: its language code, the language's display name and the body's URL.
 */
package com.dorvinia.bilitools.data.model

data class SubtitleInfo(
    val lan: String,
    val lanDoc: String,
    val url: String,
)
