/*
 * Copies the current page number into the page text field, but only while the field is unfocused,
 * so text the user is typing is never overwritten.
 */
package com.dorvinia.bilitools.ui.history

import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.setTextAndPlaceCursorAtEnd
import androidx.compose.runtime.MutableState

internal fun syncPageInput(
    pageInput: TextFieldState,
    state: HistoryUiState,
    pageInputFocused: MutableState<Boolean>,
) {
    if (!pageInputFocused.value) {
        pageInput.setTextAndPlaceCursorAtEnd(state.page.toString())
    }
}
