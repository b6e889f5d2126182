/*
 * Binds one history item to the open-author callback as a no-argument function.
 */
package com.dorvinia.bilitools.ui.history

import com.dorvinia.bilitools.data.model.HistoryItem

internal class OpenAuthorAction(
    private val onOpenAuthor: (HistoryItem) -> Unit,
    private val item: HistoryItem,
) : () -> Unit {
    override fun invoke() = onOpenAuthor(item)
}
