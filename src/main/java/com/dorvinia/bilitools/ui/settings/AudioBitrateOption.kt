/*
 * Pairs an audio bitrate id with the string resource that labels it.
 */
package com.dorvinia.bilitools.ui.settings

import androidx.annotation.StringRes

internal data class AudioBitrateOption(
    val id: Int,
    @param:StringRes val labelRes: Int,
)
