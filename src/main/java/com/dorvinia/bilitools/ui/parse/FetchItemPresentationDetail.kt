/*
 * Passes through fetchPresentationDetail's result for one item of the parsed media, which may be
 * null.
 */
package com.dorvinia.bilitools.ui.parse

import com.dorvinia.bilitools.data.model.MediaInfo
import com.dorvinia.bilitools.data.model.MediaItem

internal suspend fun ParseViewModel.fetchItemPresentationDetail(
  info: MediaInfo,
  item: MediaItem,
): ItemPresentationDetail? {
  return fetchPresentationDetail(info, item)
}
