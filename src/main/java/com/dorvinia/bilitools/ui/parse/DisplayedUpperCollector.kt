/*
 * Maps each ParseUiState to the uploader it displays, reduced to its mid and follower count, and
 * forwards that. When resolveDisplayedUpper finds no uploader, it emits null.
 */
package com.dorvinia.bilitools.ui.parse

import kotlinx.coroutines.flow.FlowCollector

internal class DisplayedUpperCollector(
    private val collector: FlowCollector<DisplayedUpperFollowerTarget?>
) : FlowCollector<ParseUiState> {
    override suspend fun emit(value: ParseUiState) {
        collector.emit(
            resolveDisplayedUpper(value)
                ?.let { upper ->
                    DisplayedUpperFollowerTarget(
                        mid = upper.mid,
                        followerCount = upper.followerCount
                    )
                }
        )
    }
}
