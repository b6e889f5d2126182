/*
 * Loads opus documents for all selected items at once, each in its own async job on the given
 * scope, and waits for every job.
 */
package com.dorvinia.bilitools.ui.parse

import com.dorvinia.bilitools.data.model.MediaItem
import com.dorvinia.bilitools.data.model.OpusDocument
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore

internal suspend fun ParseViewModel.resolveSelectedOpusDocuments(
  scope: CoroutineScope,
  items: List<MediaItem>,
  snapshot: ParseUiState,
): List<Result<OpusDocument?>> {
  // At most four document requests run at once.
  val opusRequestSemaphore = Semaphore(4)
  // awaitAll keeps item order, so result i belongs to items[i], and failures arrive as Result
  // values.
  return items.map { item ->
      scope.async { resolveSelectedOpusDocument(item, snapshot, opusRequestSemaphore) }
    }
    .awaitAll()
}
