/*
 * Holds fixed composable content for the downloads details sheet, a close icon and a feedback
 * label. Each is stored once as a value on this object, so every use shares the same lambda.
 */
package com.dorvinia.bilitools.ui.downloads

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import com.dorvinia.bilitools.R

internal object DownloadsDetailsSheetSingletons {
    /**
     * The close icon's content description comes from a string resource, so screen readers
     * announce it.
     */
    internal val closeIcon: @Composable () -> Unit = {
        Icon(painterResource(R.drawable.ic_close_rounded_24), stringResource(R.string.downloads_details_close))
    }

    /**
     * The label fills the full width of the row it is placed in.
     */
    internal val feedbackLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.diagnostic_feedback), Modifier.fillMaxWidth())
    }
}
