/*
 * Captures a state snapshot, media info and selected indices, so the subtitle copy entries can be
 * built on demand by invoking the task.
 */
package com.dorvinia.bilitools.ui.parse

import com.dorvinia.bilitools.data.model.MediaInfo

internal class SubtitleCopyEntriesTask(
    private val viewModel: ParseViewModel,
    private val snapshot: ParseUiState,
    private val info: MediaInfo,
    private val selectedIndices: List<Int>,
) {
    /**
     * Delegates to buildSubtitleCopyEntries with the stored arguments and does no work of its own,
     * so errors propagate to the caller.
     */
    suspend operator fun invoke(): List<SubtitleCopyEntry> {
        return viewModel.buildSubtitleCopyEntries(
            snapshot,
            info,
            selectedIndices,
        )
    }
}
