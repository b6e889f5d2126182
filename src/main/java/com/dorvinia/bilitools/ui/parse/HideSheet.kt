/*
 * Hides the bottom sheet, suspending until its hide animation finishes.
 */
package com.dorvinia.bilitools.ui.parse

import androidx.compose.material3.SheetState

internal suspend fun hideSheet(sheetState: SheetState) {
    sheetState.hide()
}
