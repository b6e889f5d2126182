/*
 * Turns a stream of parse UI states into login and catalog-request tuples by wrapping the
 * downstream collector in a LoginCatalogStateCollector, so each upstream state produces one mapped
 * emission.
 */
package com.dorvinia.bilitools.ui.parse

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class LoginCatalogStateFlow(
    private val flow: Flow<ParseUiState>
) : Flow<Pair<Boolean, Triple<Boolean, List<SubtitleCatalogSource>, Int>>> {
    override suspend fun collect(collector: FlowCollector<Pair<Boolean, Triple<Boolean, List<SubtitleCatalogSource>, Int>>>) {
        flow.collect(LoginCatalogStateCollector(collector))
    }
}
