/*
 * Derives a flow of automatic stream request keys from a ParseUiState flow, emitting one key or
 * null per state.
 */
package com.dorvinia.bilitools.ui.parse

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ParseViewModelAutoStreamKeyFlow(
    private val upstream: Flow<ParseUiState>,
    private val viewModel: ParseViewModel,
) : Flow<StreamRequestKey?> {
    override suspend fun collect(collector: FlowCollector<StreamRequestKey?>) {
        // Wraps the downstream in an AutoStreamKeyCollector for each collection, so every
        // collection reads the upstream afresh.
        upstream.collect(AutoStreamKeyCollector(collector, viewModel))
    }
}
