/*
 * Provides text-field helpers: an input filter that keeps only digits and truncates, and a
 * TextFieldState kept in step with a String held elsewhere. User edits go out through
 * onValueChange and are queued as unconfirmed. When value comes back, matching queue entries are
 * dropped. Any other value is written into the field with the callback muted, so it is not echoed
 * back.
 */
package com.dorvinia.bilitools.ui

import androidx.compose.foundation.text.input.InputTransformation
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.byValue
import androidx.compose.foundation.text.input.setTextAndPlaceCursorAtEnd
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.drop
import kotlin.text.take

/**
 * Shared instance with no length limit.
 */
val DigitsOnlyInput: InputTransformation = digitsOnlyInput()

/**
 * Filtering happens before truncation: "a1b2c3" with maxLength 2 yields "12".
 */
fun digitsOnlyInput(maxLength: Int = Int.MAX_VALUE): InputTransformation =
    InputTransformation.byValue { _, proposedValue ->
        buildString {
            proposedValue.forEach { character ->
                if (character.isDigit()) {
                    append(character)
                }
            }
        }.take(maxLength)
    }

@Composable
fun rememberSyncedTextFieldState(
    value: String,
    onValueChange: (String) -> Unit,
): TextFieldState {
    val updatedOnValueChange by rememberUpdatedState(onValueChange)
    // Holds the mute flag and the queue of reported texts. It is remembered so it lasts as long as
    // the state it guards.
    val sync = remember { ExternalTextSync() }
    val state = remember {
        TextFieldState(value)
    }
    LaunchedEffect(state) {
        // Each change of the text arrives here after it is applied; the one written below from
        // value clears the flag instead of being reported back.
        snapshotFlow { state.text.toString() }.drop(1).collect { text ->
            if (!sync.writingExternalValue) {
                sync.unconfirmedReports.addLast(text)
                updatedOnValueChange(text)
            }
            sync.writingExternalValue = false
        }
    }

    LaunchedEffect(value) {
        // Edits "1" then "12" answered with value "1" find index 0, so only "1" is removed and
        // "12" stays pending, and the field is not rolled back.
        val reportIndex = sync.unconfirmedReports.indexOf(value)
        when {
            reportIndex >= 0 -> repeat(reportIndex + 1) {
                sync.unconfirmedReports.removeFirst()
            }
            // This branch is reached only for a value that was never reported, such as an external
            // reset. Pending reports are discarded because this value overrides them.
            state.text.toString() != value -> {
                sync.unconfirmedReports.clear()
                sync.writingExternalValue = true
                // Writing an external value must not be reported back through onValueChange.
                state.setTextAndPlaceCursorAtEnd(value)
            }
        }
    }

    return state
}
