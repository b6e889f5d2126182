/*
 * Renders a HomeTip as centered body text inside an AnimatedContentScope, capped at TextMaxWidth
 * and using paragraph-style line breaking.
 */
package com.dorvinia.bilitools.ui.eggs

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.text.style.TextAlign

internal object HomeTipsSingletons {
    internal val tipText: @Composable AnimatedContentScope.(HomeTip) -> Unit = { shown ->
        Text(
            text = shown.text,
            style = MaterialTheme.typography.bodyMedium.copy(lineBreak = LineBreak.Paragraph),
            color = if (shown.parseTarget != null) {
                // A tip with a non-null parseTarget uses the primary color, which sets it apart
                // from plain tips drawn in onSurfaceVariant.
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            },
            textAlign = TextAlign.Center,
            modifier = Modifier.widthIn(max = TextMaxWidth),
        )
    }
}
