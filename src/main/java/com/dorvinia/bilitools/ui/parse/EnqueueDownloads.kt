/*
 * Queues downloads for the selected items and returns the enqueue result with any error; the
 * repository's stored downloads are loaded before the submit-config builder is handed over.
 */
package com.dorvinia.bilitools.ui.parse

import com.dorvinia.bilitools.data.model.MediaInfo
import kotlinx.coroutines.CoroutineScope

internal suspend fun ParseViewModel.enqueueDownloads(
  snapshot: ParseUiState,
  info: MediaInfo,
  selectedIndices: List<Int>,
  appScope: CoroutineScope,
): Pair<DownloadEnqueueResult, Throwable?> {
  downloadRepository.ensureLoaded()
  return downloadRepository.submitDownloads {
    buildSubmitConfig(snapshot, info, selectedIndices, appScope)
  }
}
