/*
 * Holds an aid and cid pair, compared by value as a data class.
 */
package com.dorvinia.bilitools.ui.parse

data class SubtitleTarget(
    val aid: Long,
    val cid: Long,
)
