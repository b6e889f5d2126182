/*
 * Wraps another collector and forwards only indexes near the list end; with ten entries (lastIndex
 * 9), only indexes 6 to 9 pass.
 */
package com.dorvinia.bilitools.ui.history

import kotlinx.coroutines.flow.FlowCollector

internal class NearEndFilterCollector(
    private val collector: FlowCollector<Int>,
    private val entries: List<HistoryListEntry>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Pass on only indexes within the last four entries (or any index when the list is empty).
        val shouldEmit = entries.isEmpty() || value >= entries.lastIndex - 3
        if (shouldEmit) {
            collector.emit(value)
        }
    }
}
