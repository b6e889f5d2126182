/*
 * Bundles everything one parse result card shows: title, description, cover URL, stats, the
 * optional upper and the metadata.
 */
package com.dorvinia.bilitools.ui.parse

import com.dorvinia.bilitools.data.model.MediaStat
import com.dorvinia.bilitools.data.model.MediaUpper

data class ParseResultCardDisplay(
    val title: String,
    val description: String,
    val coverUrl: String,
    val stat: MediaStat,
    val upper: MediaUpper?,
    val metadata: ParseMetadataDisplay,
)
