/*
 * Requests the next page on every emitted index, without using the index value.
 */
package com.dorvinia.bilitools.ui.history

import kotlinx.coroutines.flow.FlowCollector

internal class LoadMoreCollector(
    private val onLoadNextPage: () -> Unit,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        onLoadNextPage()
    }
}
