/*
 * Decorates the history pager's text field by placing it in a box that fills the available space,
 * pads each side by 8.dp and centers it.
 */
package com.dorvinia.bilitools.ui.history

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.input.TextFieldDecorator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object HistoryPagerCardDecorator : TextFieldDecorator {
    @Composable
    override fun Decoration(innerTextField: @Composable () -> Unit) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 8.dp),
            contentAlignment = Alignment.Center
        ) {
            // A decorator must call innerTextField exactly once, or no editable text is shown.
            innerTextField()
        }
    }
}
