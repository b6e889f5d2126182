/*
 * Holds a state snapshot, media info and selected indices, so the AI summary copy entries can be
 * built later by invoking the task.
 */
package com.dorvinia.bilitools.ui.parse

import com.dorvinia.bilitools.data.model.MediaInfo

internal class AiSummaryCopyEntriesTask(
    private val viewModel: ParseViewModel,
    private val snapshot: ParseUiState,
    private val info: MediaInfo,
    private val selectedIndices: List<Int>,
) {
    /**
     * Passes only the values captured at construction. Repeated calls rebuild the entries from
     * those same inputs and suspend as long as the view model's builder does.
     */
    suspend operator fun invoke(): List<AiSummaryCopyEntry> {
        return viewModel.buildAiSummaryCopyEntries(
            snapshot,
            info,
            selectedIndices,
        )
    }
}
