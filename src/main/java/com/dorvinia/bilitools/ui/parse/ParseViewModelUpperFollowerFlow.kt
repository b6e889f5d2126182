/*
 * Turns an untyped upstream flow into DisplayedUpperFollowerTarget values by passing each one
 * through an UpperFollowerTargetCollector that wraps the downstream collector.
 */
package com.dorvinia.bilitools.ui.parse

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ParseViewModelUpperFollowerFlow(
    private val upstream: Flow<Any?>,
) : Flow<DisplayedUpperFollowerTarget> {
    override suspend fun collect(collector: FlowCollector<DisplayedUpperFollowerTarget>) {
        // Each collect call starts a new upstream collection; nothing is shared between
        // collectors.
        upstream.collect(UpperFollowerTargetCollector(collector))
    }
}
