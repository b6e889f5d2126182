/*
 * Refreshes one item's presentation: detail is fetched on the IO dispatcher, cached under the item
 * key and the item's own cache key, then applied at the index.
 */
package com.dorvinia.bilitools.ui.parse

import com.dorvinia.bilitools.data.model.MediaInfo
import com.dorvinia.bilitools.data.model.MediaItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ParseViewModel.refreshItemPresentationTask(
  requestGeneration: Long,
  itemKey: String,
  index: Int,
  info: MediaInfo,
  item: MediaItem,
) {
  try {
    val detail =
      withContext(Dispatchers.IO) { fetchItemPresentationDetail(info, item) }
        ?: return
    // Drop results of a superseded refresh.
    if (requestGeneration != extrasRefreshGeneration) return
    itemPresentationCache[itemKey] = detail.item
    itemCacheKey(detail.item)?.let { itemPresentationCache[it] = detail.item }
    applyItemPresentation(index, itemKey, detail.item)
  } finally {
    // Only the generation that still owns the key clears it, so a newer request's entry is kept.
    if (itemPresentationRequests[itemKey] == requestGeneration) {
      itemPresentationRequests.remove(itemKey)
    }
  }
}
