/*
 * Groups thumbnails by the label the view model maps from each thumbnail id, for Kotlin Grouping
 * operations such as eachCount.
 */
package com.dorvinia.bilitools.ui.parse

import com.dorvinia.bilitools.data.model.MediaThumb
import kotlin.collections.Grouping

internal class ThumbLabelGrouping(
  private val source: Iterable<MediaThumb>,
  private val model: ParseViewModel,
) : Grouping<MediaThumb, String?> {
  override fun sourceIterator(): Iterator<MediaThumb> = source.iterator()

  /**
   * A null label forms its own group.
   */
  override fun keyOf(element: MediaThumb): String? = model.mapImageLabel(element.id)
}
