/*
 * Reacts to each snapshot of login status and catalog request. A change in login status clears the
 * loader's cached catalogs and the catalogs held in state. While the page or collection mode is
 * loading, nothing is fetched. Otherwise it asks the loader for the current targets and merges
 * each returned catalog into state.
 */
package com.dorvinia.bilitools.ui.parse

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.update

internal class SubtitleCatalogCollector(
    private val model: ParseViewModel,
    private val catalogLoginState: Ref.BooleanRef
) {
    suspend fun collect(value: Pair<Boolean, Triple<Boolean, List<SubtitleCatalogSource>, Int>>) {
        val (isLoggedIn, loadingSources) = value
        val (loading, targets, refreshToken) = loadingSources
        // The shared ref keeps the last login status seen across calls, so clearing happens once
        // per change and not on every emission.
        if (catalogLoginState.element != isLoggedIn) {
            model.subtitleCatalogLoader.clear()
            model._state.update { current ->
                current.copy(subtitleCatalogs = emptyMap())
            }
            catalogLoginState.element = isLoggedIn
        }
        if (loading) {
            return
        }
        model.subtitleCatalogLoader.load(targets) { catalog ->
            // Only apply the catalog if the state still matches the request it was loaded for.
            model._state.update { current ->
                if (!current.loading &&
                    !current.collectionModeLoading &&
                    current.isLoggedIn == isLoggedIn &&
                    current.subtitleRefreshRevision == refreshToken &&
                    subtitleCatalogTargets(current) == targets
                ) {
                    withSubtitleCatalog(current, catalog)
                } else {
                    current
                }
            }
        }
    }
}
