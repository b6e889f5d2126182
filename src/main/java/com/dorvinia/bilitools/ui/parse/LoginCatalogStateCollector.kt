/*
 * Maps each ParseUiState to its login status paired with three values: a busy flag that is set
 * when either page loading or collection-mode loading is active, the subtitle catalog targets and
 * the refresh revision.
 */
package com.dorvinia.bilitools.ui.parse

import kotlinx.coroutines.flow.FlowCollector

internal class LoginCatalogStateCollector(
    private val collector: FlowCollector<Pair<Boolean, Triple<Boolean, List<SubtitleCatalogSource>, Int>>>
) : FlowCollector<ParseUiState> {
    override suspend fun emit(value: ParseUiState) {
        collector.emit(
            value.isLoggedIn to Triple(
                value.loading || value.collectionModeLoading,
                subtitleCatalogTargets(value),
                value.subtitleRefreshRevision
            )
        )
    }
}
