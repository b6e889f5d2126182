/*
 * Bundles one downloads section's type, groups, collapsed flag, aggregate speed (defaulting to
 * zero) and optional ETA (defaulting to null).
 */
package com.dorvinia.bilitools.ui.downloads

import com.dorvinia.bilitools.data.model.DownloadGroup

internal data class DownloadsSectionUi(
    val type: DownloadSectionType,
    val groups: List<DownloadGroup>,
    val speedBytesPerSec: Long = 0L,
    val etaSeconds: Long? = null,
    val collapsed: Boolean,
)
