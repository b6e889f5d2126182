/*
 * Wraps an Int flow so every collection hands the downstream collector to a
 * PageSelectionFilterCollector, which is built with the shared ParseUiState.
 */
package com.dorvinia.bilitools.ui.parse

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PageSelectionFilterFlow(
    private val flow: Flow<Int>,
    private val state: ParseUiState,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        flow.collect(PageSelectionFilterCollector(collector, state))
    }
}
