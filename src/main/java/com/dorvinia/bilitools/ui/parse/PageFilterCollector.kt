/*
 * Gates emissions to a wrapped collector using the item count in the given UI state.
 */
package com.dorvinia.bilitools.ui.parse

import kotlinx.coroutines.flow.FlowCollector

internal class PageSelectionFilterCollector(
    private val collector: FlowCollector<Int>,
    private val state: ParseUiState,
) : FlowCollector<Int> {
    // Passes an index on only when the list is empty or the index is near its end.
    override suspend fun emit(value: Int) {
        // With 20 items, indices 16 and above pass and 15 and below are dropped.
        if (state.items.isEmpty() || value >= state.items.size - 4) {
            collector.emit(value)
        }
    }
}
