/*
 * Routes each ParseEvent from a collected flow to a handler. Copy events run at once with the
 * stored context, while DownloadQueued reaches the callback only in external mode.
 */
package com.dorvinia.bilitools.ui.parse

import android.content.Context
import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

// Handles events emitted by the parse ViewModel: copies a single subtitle or AI-summary entry, and
// invokes the external download callback when a download is queued in external mode.
internal class ParseEventCollector(
    private val context: Context,
    private val externalMode: Boolean,
    private val currentOnExternalDownloadQueued: State<() -> Unit>,
) : FlowCollector<ParseEvent> {
    override suspend fun emit(event: ParseEvent) {
        when (event) {
            is ParseEvent.CopySingleSubtitle -> copySingleSubtitle(context, event.entry)
            is ParseEvent.CopySingleAiSummary -> copySingleAiSummary(context, event.entry)
            is ParseEvent.DownloadQueued -> {
                // Outside external mode, DownloadQueued is ignored here.
                if (externalMode) {
                    // Reads the State when the event arrives, so the latest callback runs rather
                    // than one captured at construction.
                    currentOnExternalDownloadQueued.value()
                }
            }
        }
    }
}
