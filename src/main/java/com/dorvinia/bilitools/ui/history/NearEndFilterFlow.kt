/*
 * Filters an index flow lazily: each collect call wraps the downstream collector in a
 * NearEndFilterCollector over the same entries.
 */
package com.dorvinia.bilitools.ui.history

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class NearEndFilterFlow(
    private val flow: Flow<Int>,
    private val entries: List<HistoryListEntry>,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        flow.collect(NearEndFilterCollector(collector, entries))
    }
}
