/*
 * Terminal collector for stream request keys that decides whether an emitted key should trigger
 * the view model's loadStream.
 */
package com.dorvinia.bilitools.ui.parse

import kotlinx.coroutines.flow.FlowCollector

// 收到新的流请求键时加载流；已加载、加载中或已失败的键会被忽略。
internal class ParseViewModelStreamKeyCollector(
    private val viewModel: ParseViewModel,
) : FlowCollector<StreamRequestKey?> {
    override suspend fun emit(value: StreamRequestKey?) {
        // Null keys are skipped too. The three keys are read from the view model at each emit, so
        // a failed key stays blocked until failedStreamKey changes.
        value.takeUnless {
            it == null ||
                it == viewModel.loadedStreamKey ||
                it == viewModel.loadingStreamKey ||
                it == viewModel.failedStreamKey
        }?.let {
            // loadStream takes no argument, so it works from the view model's own state rather
            // than from the emitted key.
            viewModel.loadStream()
        }
    }
}
