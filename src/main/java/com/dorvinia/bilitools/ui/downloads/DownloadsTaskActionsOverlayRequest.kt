/*
 * Asks for an action overlay for one item, anchored at a window-coordinate rectangle, with a glass
 * style and an ordered action list.
 */
package com.dorvinia.bilitools.ui.downloads

import androidx.compose.ui.geometry.Rect

data class DownloadsTaskActionsOverlayRequest(
    val itemId: Long,
    val title: String,
    val anchorInWindow: Rect,
    val glassStyle: DownloadsGlassStyle,
    val actions: List<DownloadsTaskAction>,
)
