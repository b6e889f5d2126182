/*
 * Groups scrollbar values: a scrollable flag, the thumb's height and offset, and the maximum thumb
 * offset and scroll distance, all in pixels.
 */
package com.dorvinia.bilitools.ui

private data class LazyListScrollbarMetrics(
    val scrollable: Boolean,
    val thumbHeightPx: Float,
    val thumbOffsetPx: Float,
    val maxThumbOffsetPx: Float,
    val maxScrollPx: Float,
) {
    companion object
}
