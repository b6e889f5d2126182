/*
 * Maps each ParseUiState to its automatic stream request key and forwards it, in order, to the
 * downstream collector.
 */
package com.dorvinia.bilitools.ui.parse

import kotlinx.coroutines.flow.FlowCollector

class AutoStreamKeyCollector(
    private val downstream: FlowCollector<StreamRequestKey?>,
    private val viewModel: ParseViewModel,
) : FlowCollector<ParseUiState> {
    override suspend fun emit(value: ParseUiState) {
        val key = viewModel.autoStreamRequestKeyOrNull(value)
        // A null key is forwarded unchanged, so any filtering is left to the downstream collector.
        downstream.emit(key)
    }
}
