/*
 * Builds corner shapes that make a run of settings rows look like one rounded card. Only the outer
 * corners of the group take the large increased radius, and inner edges take the extra small one.
 */
package com.dorvinia.bilitools.ui.settings

import androidx.compose.foundation.shape.CornerBasedShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@OptIn(ExperimentalMaterial3ExpressiveApi::class)
internal object SettingsExpressiveShapes {
    val topListItemShape: RoundedCornerShape
        @Composable get() = RoundedCornerShape(
            MaterialTheme.shapes.largeIncreased.topStart,
            MaterialTheme.shapes.largeIncreased.topEnd,
            MaterialTheme.shapes.extraSmall.bottomEnd,
            MaterialTheme.shapes.extraSmall.bottomStart,
        )

    val middleListItemShape: RoundedCornerShape
        /**
         * The single-corner constructor gives all four corners the extra small radius.
         */
        @Composable get() = RoundedCornerShape(
            MaterialTheme.shapes.extraSmall.topStart,
        )

    val bottomListItemShape: RoundedCornerShape
        @Composable get() = RoundedCornerShape(
            MaterialTheme.shapes.extraSmall.topStart,
            MaterialTheme.shapes.extraSmall.topEnd,
            MaterialTheme.shapes.largeIncreased.bottomEnd,
            MaterialTheme.shapes.largeIncreased.bottomStart,
        )

    val cardShape: CornerBasedShape
        @Composable get() = MaterialTheme.shapes.largeIncreased

    // Picks the corner shape for an item by its position in a segmented group.
    @Composable
    fun groupShape(index: Int, items: Int): CornerBasedShape = when {
        // A single item, or a count of zero or less, gets the fully rounded card shape, so items =
        // 1 with index 0 returns cardShape and not the top shape.
        items <= 1 -> cardShape
        index == 0 -> topListItemShape
        // With items = 3, index 0 is top, 1 is middle and 2 is bottom.
        index == items - 1 -> bottomListItemShape
        else -> middleListItemShape
    }
}
