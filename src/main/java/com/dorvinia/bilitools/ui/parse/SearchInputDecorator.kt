/*
 * Decorates a text field so that a one-line, ellipsized hint from parse_hint shows in the
 * onSurfaceVariant colour while the input is blank. The editable text is drawn after the hint in
 * every case.
 */
package com.dorvinia.bilitools.ui.parse

import androidx.compose.foundation.text.input.TextFieldDecorator
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import com.dorvinia.bilitools.R

internal class SearchInputDecorator(
    private val inputState: TextFieldState,
) : TextFieldDecorator {
    @Composable
    override fun Decoration(innerTextField: @Composable (() -> Unit)) {
        // isBlank means input made only of whitespace still shows the hint.
        if (inputState.text.isBlank()) {
            Text(
                text = stringResource(R.string.parse_hint),
                overflow = TextOverflow.Ellipsis,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                style = ParseTextStyles.body,
            )
        }
        // This is called whatever the input, so the editable field is composed whether or not the
        // hint shows.
        innerTextField()
    }
}
