/*
 * Animates the sheet closed and clears the visibility flag only after hide() returns, so callers
 * stop composing it once hiding has finished.
 */
package com.dorvinia.bilitools.ui.update

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState
import androidx.compose.runtime.MutableState

@OptIn(ExperimentalMaterial3Api::class)
internal suspend fun hideSheetAndClose(
    sheetState: SheetState,
    isVisible: MutableState<Boolean>,
) {
    sheetState.hide()
    isVisible.value = false
}
