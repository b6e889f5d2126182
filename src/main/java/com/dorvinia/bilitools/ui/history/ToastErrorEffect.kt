/*
 * Shows a short toast for each new error text, but only when the history list has content;
 * lastToastError stops the same text from being toasted repeatedly.
 */
package com.dorvinia.bilitools.ui.history

import android.content.Context
import androidx.compose.runtime.MutableState

internal fun toastErrorEffect(
    state: HistoryUiState,
    context: Context,
    lastToastError: MutableState<String?>,
) {
    val errorText = state.errorText
    if (!errorText.isNullOrBlank() && !state.isEmpty()) {
        if (errorText != lastToastError.value) {
            android.widget.Toast
                .makeText(context, errorText, android.widget.Toast.LENGTH_SHORT)
                .show()
            lastToastError.value = errorText
        }
        return
    }

    // The remembered error is cleared only once no error remains, so the same text can toast again
    // if it recurs later.
    if (errorText.isNullOrBlank()) {
        lastToastError.value = null
    }
}
