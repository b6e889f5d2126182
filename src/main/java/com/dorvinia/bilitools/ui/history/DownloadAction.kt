/*
 * Binds one history item to the download callback as a no-argument function.
 */
package com.dorvinia.bilitools.ui.history

import com.dorvinia.bilitools.data.model.HistoryItem

internal class DownloadAction(
    private val onDownload: (HistoryItem) -> Unit,
    private val item: HistoryItem,
) : () -> Unit {
    override fun invoke() = onDownload(item)
}
