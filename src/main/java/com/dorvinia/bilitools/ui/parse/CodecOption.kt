/*
 * Pairs a VideoCodec with its label; equality, hashing and copy come from the data class.
 */
package com.dorvinia.bilitools.ui.parse

import com.dorvinia.bilitools.data.model.VideoCodec

internal data class CodecOption(
    val codec: VideoCodec,
    val label: String,
)
