/*
 * Draws the chip for the shape at the given index, labeled by namingShapeLabel. The chip is
 * selected when the shape equals selected, and it is marked customized when customizedShapes
 * contains it.
 */
package com.dorvinia.bilitools.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.dorvinia.bilitools.core.naming.NamingShape

internal class NamingShapeSelectorItem(
    private val items: List<NamingShape>,
    private val selected: NamingShape,
    private val customizedShapes: Set<NamingShape>,
    private val onSelect: (NamingShape) -> Unit,
) {
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        val shape = items[index]
        NamingShapeChip(
            label = namingShapeLabel(shape),
            selected = shape == selected,
            customized = shape in customizedShapes,
            onClick = remember(onSelect, shape) { NamingShapeSelectAction(onSelect, shape) },
        )
    }
}
