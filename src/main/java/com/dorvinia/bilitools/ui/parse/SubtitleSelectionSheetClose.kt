/*
 * Suspends until the sheet has hidden, then calls onDismiss, so dismissal always comes after the
 * hide.
 */
package com.dorvinia.bilitools.ui.parse

import androidx.compose.material3.SheetState

internal suspend fun closeSubtitleSelectionSheet(
    sheetState: SheetState,
    onDismiss: () -> Unit,
) {
    sheetState.hide()
    onDismiss()
}
