/*
 * Bundles a parse state, its media info and the chosen indices as one value.
 */
package com.dorvinia.bilitools.ui.parse

import com.dorvinia.bilitools.data.model.MediaInfo

internal data class ValidatedDownload(
    val state: ParseUiState,
    val info: MediaInfo,
    val selectedIndices: List<Int>,
)
