/*
 * Stacks children in a single left-aligned column. A fixed spacing goes before every child except
 * the first and except children tagged with the animated-item layout id. Offsets are computed in
 * one pass over the measured children, so the total height is known before the layout size is
 * reported. Placement then reuses those offsets.
 */
package com.dorvinia.bilitools.ui.parse

import androidx.compose.ui.layout.IntrinsicMeasurable
import androidx.compose.ui.layout.IntrinsicMeasureScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.constrainWidth

internal object OptionsSectionMeasurePolicy : MeasurePolicy {
        override fun MeasureScope.measure(
            measurables: List<Measurable>,
            constraints: Constraints,
        ): MeasureResult {
            val spacingPx = optionsSectionItemSpacing.roundToPx()
            // Minimums are dropped so children may be smaller than the parent's minimum; the final
            // size is coerced back into the incoming constraints below.
            val childConstraints = constraints.copy(minWidth = 0, minHeight = 0)
            val placeables = measurables.map { measurable ->
                measurable.measure(childConstraints)
            }
            val offsets = IntArray(placeables.size)
            var offsetY = 0
            // E.g. heights 50, 30 and 40 with spacing 12 and the second child animated give
            // offsets 0, 50 and 92 and a total of 132 px.
            placeables.forEachIndexed { index, placeable ->
                // Animated items carry no spacing of their own before them.
                val isAnimatedItem =
                    measurables[index].layoutId == OptionsSectionScope.AnimatedItemLayoutId
                if (index > 0 && !isAnimatedItem) {
                    offsetY += spacingPx
                }
                offsets[index] = offsetY
                offsetY += placeable.height
            }

            // The layout is as wide as the widest child and as tall as the stacked offsets, both
            // clamped into the incoming constraints.
            val width = placeables.maxOf { it.width }
            return layout(
                constraints.constrainWidth(width),
                constraints.constrainHeight(offsetY),
            ) {
                placeables.forEachIndexed { index, placeable ->
                    placeable.placeRelative(x = 0, y = offsets[index])
                }
            }
        }
    }
