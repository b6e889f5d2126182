/*
 * Maps each emitted list index to that entry's page and reports it; indexes beyond the entries are
 * ignored.
 */
package com.dorvinia.bilitools.ui.history

import kotlinx.coroutines.flow.FlowCollector

internal class VisiblePageCollector(
    private val entries: List<HistoryListEntry>,
    private val onVisiblePageChange: (Int) -> Unit,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        entries.getOrNull(value)?.page?.let(onVisiblePageChange)
    }
}
