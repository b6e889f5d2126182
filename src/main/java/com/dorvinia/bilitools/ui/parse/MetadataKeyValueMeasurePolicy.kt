/*
 * Lays out children as key/value rows in two columns. The widest capped key fixes where every
 * value starts. Values get exactly the remaining width. Each row is as tall as its taller cell,
 * with a fixed gap between rows.
 */
package com.dorvinia.bilitools.ui.parse

import androidx.compose.ui.layout.IntrinsicMeasurable
import androidx.compose.ui.layout.IntrinsicMeasureScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints

internal object MetadataKeyValueMeasurePolicy : MeasurePolicy {
        override fun MeasureScope.measure(
            measurables: List<Measurable>,
            constraints: Constraints,
        ): MeasureResult {
            // Children alternate: even positions are keys, odd positions are values.
            val keyMeasurables = measurables.filterIndexed { index, _ -> index % 2 == 0 }
            val valueMeasurables = measurables.filterIndexed { index, _ -> index % 2 == 1 }
            val rowGap = metadataRowLabelGap.roundToPx()
            val verticalGap = metadataRowSpacing.roundToPx()
            // Keys are capped at 40% of the max width with no minimum, e.g. 400 px of 1000 px.
            val keyWidth = (constraints.maxWidth * 0.4f).toInt()
            val keyPlaceables = keyMeasurables.map { measurable ->
                measurable.measure(Constraints(maxWidth = keyWidth))
            }
            // The widest key becomes the shared column edge; keys of 120 and 300 px give 300 px.
            val keyColumnWidth = keyPlaceables.maxOf { it.width }
            // Values get exactly what remains, e.g. 1000 - 300 - 16 = 684 px if the gap rounds to
            // 16 px.
            val valueWidth = constraints.maxWidth - keyColumnWidth - rowGap
            val valuePlaceables = valueMeasurables.map { measurable ->
                measurable.measure(Constraints(minWidth = valueWidth, maxWidth = valueWidth))
            }
            val rowHeights = keyPlaceables.indices.map { index ->
                maxOf(keyPlaceables[index].height, valuePlaceables[index].height)
            }
            // Gaps fall only between rows: rows of 40 and 60 px with an 8 px gap total 108 px.
            val totalHeight = rowHeights.sum() + (rowHeights.size - 1) * verticalGap

            return layout(constraints.maxWidth, totalHeight) {
                var top = 0
                rowHeights.forEachIndexed { index, rowHeight ->
                    keyPlaceables[index].placeRelative(x = 0, y = top)
                    // This value offset matches the width subtracted when deriving valueWidth.
                    valuePlaceables[index].placeRelative(x = keyColumnWidth + rowGap, y = top)
                    top += rowHeight + verticalGap
                }
            }
        }
    }
