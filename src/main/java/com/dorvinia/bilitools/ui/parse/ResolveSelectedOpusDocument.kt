/*
 * Loads the opus document for one selected item and returns success(null) when the item type
 * cannot export opus or neither opus text nor images are enabled. The fetch runs under the
 * caller's semaphore permit, and errors become Result.failure.
 */
package com.dorvinia.bilitools.ui.parse

import com.dorvinia.bilitools.data.model.MediaItem
import com.dorvinia.bilitools.data.model.OpusDocument
import com.dorvinia.bilitools.data.model.capabilities
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal suspend fun ParseViewModel.resolveSelectedOpusDocument(
  item: MediaItem,
  snapshot: ParseUiState,
  requestSemaphore: Semaphore,
): Result<OpusDocument?> {
  if (!item.type.capabilities.supportsOpusExport) return Result.success(null)
  if (!snapshot.opusContentEnabled && !snapshot.opusImagesEffectivelyEnabled) {
    return Result.success(null)
  }
  return try {
    requestSemaphore.withPermit {
      Result.success(opusRepository.getDocument(item))
    }
  } catch (error: CancellationException) {
    throw error
  } catch (error: Throwable) {
    Result.failure(error)
  }
}
