/*
 * Provides fixed pieces of the downloads multi-select bar, an exit icon and a select-all toggle
 * label, each kept as one shared composable value.
 */
package com.dorvinia.bilitools.ui.downloads

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import com.dorvinia.bilitools.R

internal object DownloadsSelectionChromeSingletons {
    /**
     * Tints with the theme's onSurface color instead of the inherited content color.
     */
    internal val exitIcon: @Composable () -> Unit = {
        Icon(
            painterResource(R.drawable.ic_close_rounded_24),
            stringResource(R.string.downloads_multi_exit),
            tint = MaterialTheme.colorScheme.onSurface,
        )
    }

    /**
     * Acts as AnimatedContent content. When targetState is true it shows the unselect-all text,
     * and when false the select-all text, so the label animates whenever the flag flips.
     */
    internal val selectAllLabel: @Composable AnimatedContentScope.(Boolean) -> Unit = { targetState ->
        Text(
            stringResource(if (targetState) R.string.downloads_multi_unselect_all else R.string.downloads_multi_select_all),
            style = MaterialTheme.typography.labelLarge,
        )
    }
}
