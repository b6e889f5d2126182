/*
 * Pairs a media item to download with its opus document, which may be absent.
 */
package com.dorvinia.bilitools.ui.parse

import com.dorvinia.bilitools.data.model.MediaItem
import com.dorvinia.bilitools.data.model.OpusDocument

internal data class PreparedDownloadTarget(
    val item: MediaItem,
    val opusDocument: OpusDocument?,
)
