/*
 * Waits for the sheet's hide animation to finish before calling onDismiss, so the dismissal
 * follows the animation.
 */
package com.dorvinia.bilitools.ui.diagnostics

import androidx.compose.material3.SheetState

internal class DismissSheetAction(
    private val state: SheetState,
    private val onDismiss: () -> Unit,
) {
    suspend fun run() {
        state.hide()
        onDismiss()
    }
}
