/*
 * Lays out the dialog's buttons in one row, aligned to the end with 8 dp gaps, or stacks them
 * vertically when that row is wider than the maximum width. Every button is first measured at its
 * natural size.
 */
package com.dorvinia.bilitools.ui.downloads

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.constrainWidth
import androidx.compose.ui.unit.dp

internal object DownloadsDeleteDialogButtonsPolicy : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        // Zeroing the minimums keeps buttons from being stretched to the parent's minimum size.
        val looseConstraints = constraints.copy(minWidth = 0, minHeight = 0)
        val placeables = measurables.map { measurable ->
            measurable.measure(looseConstraints)
        }
        val spacingPx = 8.dp.roundToPx()
        // For example, 100 and 120 px buttons give 100 + 120 + 8 = 228 px.
        val horizontalWidth = placeables.sumOf { it.width } + spacingPx * (placeables.size - 1)
        // Clamped into the constraints' minimum and maximum width.
        val layoutWidth = constraints.constrainWidth(horizontalWidth)

        // Buttons that don't fit in one row are stacked and aligned to the end.
        if (horizontalWidth > constraints.maxWidth) {
            val verticalHeight = placeables.sumOf { it.height } + spacingPx * (placeables.size - 1)
            return layout(
                width = layoutWidth,
                height = verticalHeight,
            ) {
                // Each button's right edge meets the layout's edge.
                var y = 0
                placeables.forEach { placeable ->
                    placeable.placeRelative(
                        x = layoutWidth - placeable.width,
                        y = y,
                    )
                    y += placeable.height + spacingPx
                }
            }
        }

        // Shorter buttons are centred vertically against the tallest one.
        val layoutHeight = placeables.maxOf { it.height }
        return layout(
            width = layoutWidth,
            height = layoutHeight,
        ) {
            // Any extra width from the minimum width ends up before the first button, which keeps
            // the row at the end.
            var x = layoutWidth - horizontalWidth
            placeables.forEach { placeable ->
                placeable.placeRelative(
                    x = x,
                    y = (layoutHeight - placeable.height) / 2,
                )
                x += placeable.width + spacingPx
            }
        }
    }
}
