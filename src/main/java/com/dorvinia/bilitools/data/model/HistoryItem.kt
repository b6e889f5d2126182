/*
 * A watched video in the history; [viewAt] is when, in epoch seconds.
 */
package com.dorvinia.bilitools.data.model

data class HistoryItem(
    val title: String,
    val coverUrl: String?,
    val bvid: String,
    val aid: Long,
    val cid: Long,
    val authorName: String,
    val authorMid: Long,
    val viewAt: Long,
    val duration: Int,
)
