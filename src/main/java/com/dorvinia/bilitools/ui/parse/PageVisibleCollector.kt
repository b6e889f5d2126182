/*
 * Maps each emitted index to a page through the pagination and reports it, skipping indices with
 * no page.
 */
package com.dorvinia.bilitools.ui.parse

import kotlinx.coroutines.flow.FlowCollector

internal class PageVisibleCollector(
    private val pagination: ParsePagination,
    private val onVisiblePageChange: (Int) -> Unit,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        pagination.pageAt(value)?.let(onVisiblePageChange)
    }
}
