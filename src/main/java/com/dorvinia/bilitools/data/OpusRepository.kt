/*
 * Articles and opus posts, as documents to save.
 */
package com.dorvinia.bilitools.data

import com.dorvinia.bilitools.data.model.MediaItem
import com.dorvinia.bilitools.data.model.OpusDocument

class OpusRepository(private val mediaRepository: MediaRepository) {
    /** The item's document, or null for an item that is no article. */
    suspend fun getDocument(item: MediaItem): OpusDocument? = item.cvid?.let { mediaRepository.article(item) }
}
