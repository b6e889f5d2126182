/*
 * Holds the default parse choices: an output type, which may be null, and two opus on/off
 * switches.
 */
package com.dorvinia.bilitools.ui.parse

import com.dorvinia.bilitools.data.model.OutputType

internal data class DefaultParseContentSelection(
    val outputType: OutputType?,
    val opusContentEnabled: Boolean,
    val opusImagesEnabled: Boolean,
)
