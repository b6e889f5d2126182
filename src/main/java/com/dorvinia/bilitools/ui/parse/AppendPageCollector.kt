/*
 * Requests another page on every emission; the emitted index itself is ignored.
 */
package com.dorvinia.bilitools.ui.parse

import kotlinx.coroutines.flow.FlowCollector

internal class AppendPageCollector(
    private val onAppendPage: () -> Unit,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        onAppendPage()
    }
}
