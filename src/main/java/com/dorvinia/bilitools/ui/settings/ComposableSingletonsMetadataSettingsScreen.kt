/*
 * Holds the composable item blocks a metadata settings list can place: vertical spacers and one
 * fixed message, each created once as an object property and reused.
 */
package com.dorvinia.bilitools.ui.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dorvinia.bilitools.R

internal object MetadataSettingsScreenSingletons {
    internal val topSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(14.dp))
    }

    /**
     * Shows the settings_metadata_disabled string in muted body text as a standalone list item,
     * padded 16 dp on each side and 12 dp above and below.
     */
    internal val disabledHint: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.settings_metadata_disabled),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
        )
    }

    internal val sectionSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(12.dp))
    }

    /**
     * Same 12 dp gap as the previous value, kept as a separate instance.
     */
    internal val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(12.dp))
    }
}
