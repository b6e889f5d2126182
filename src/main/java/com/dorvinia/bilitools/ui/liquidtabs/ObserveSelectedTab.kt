/*
 * Animates the drag animation to each selected index read from snapshot state, clamped into
 * 0..tabsCount-1.
 */
package com.dorvinia.bilitools.ui.liquidtabs

import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.collectLatest

internal suspend fun observeSelectedTab(
    currentSelectedTabIndex: State<() -> Int>,
    dampedDragAnimation: DampedDragAnimation,
    tabsCount: Int
) {
    // collectLatest cancels an unfinished animateToValue call when a newer index arrives.
    snapshotFlow { currentSelectedTabIndex.value() }.collectLatest { index ->
        dampedDragAnimation.animateToValue(
            index.coerceAtLeast(0).coerceAtMost(tabsCount - 1)
        )
    }
}
