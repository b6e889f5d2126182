/*
 * Pairs a default download video codec with the string resource that labels it.
 */
package com.dorvinia.bilitools.ui.settings

import androidx.annotation.StringRes
import com.dorvinia.bilitools.data.DefaultDownloadVideoCodec

internal data class CodecQualityOption(
    val codec: DefaultDownloadVideoCodec,
    @param:StringRes val labelRes: Int,
)
