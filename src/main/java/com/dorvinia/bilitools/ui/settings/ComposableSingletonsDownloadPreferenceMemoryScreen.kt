/*
 * Holds composable blocks for a settings list: spacers of set heights placed as lazy-list items,
 * plus one text block that switches its message on a Boolean state. As object properties, each
 * block is created once and reused.
 */
package com.dorvinia.bilitools.ui.settings

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dorvinia.bilitools.R

internal object DownloadPreferenceMemoryScreenSingletons {
    internal val topSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(14.dp))
    }

    /**
     * Gives a 12 dp gap; the last block in this object repeats the same height.
     */
    internal val sectionSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(12.dp))
    }

    // Shows the group description when enabled, otherwise the disabled hint
    internal val groupsDescription: @Composable AnimatedContentScope.(enabled: Boolean) -> Unit = { enabled ->
        Text(
            text = stringResource(
                if (enabled) {
                    // The enabled value arrives as the content's target state, so each change
                    // picks the other string resource while keeping the same muted body style.
                    R.string.settings_download_preference_memory_groups_desc
                } else {
                    R.string.settings_download_preference_memory_disabled_hint
                }
            ),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    /**
     * The smallest spacer here, only 4 dp tall.
     */
    internal val descriptionSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(4.dp))
    }

    internal val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(12.dp))
    }
}
