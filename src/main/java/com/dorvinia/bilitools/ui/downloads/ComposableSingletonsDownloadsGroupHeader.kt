/*
 * Keeps the retry icon for the downloads group header as one shared composable value.
 */
package com.dorvinia.bilitools.ui.downloads

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import com.dorvinia.bilitools.R

internal object DownloadsGroupHeaderSingletons {
    /**
     * Passing a null content description makes accessibility services treat the icon as
     * decorative.
     */
    internal val retryIcon: @Composable () -> Unit = {
        Icon(painterResource(R.drawable.ic_retry_24), null)
    }
}
