/*
 * Shows the developer settings subpage with two switches, one for developer options and one for
 * the downloads glass debug flag. Each switch reads its state from AppSettings and reports changes
 * through a callback from the caller. The screen keeps no state of its own, so a switch only moves
 * once the caller updates the settings it passes back in.
 */
package com.dorvinia.bilitools.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dorvinia.bilitools.R
import com.dorvinia.bilitools.data.AppSettings
import com.dorvinia.bilitools.ui.SubpageScaffold

@Composable
fun DeveloperSettingsScreen(
    settings: AppSettings,
    onDeveloperOptionsChange: (Boolean) -> Unit,
    onGlassDebugChange: (Boolean) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // SubpageScaffold supplies the title, the back label and the back action, and its inner
    // padding becomes the list's content padding.
    SubpageScaffold(
        title = stringResource(R.string.settings_developer_title),
        subtitle = stringResource(R.string.settings_screen_title),
        onBack = onBack,
        modifier = modifier,
    ) { innerPadding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp),
            contentPadding = innerPadding,
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // Spacer items frame the list: a top spacer, a section spacer between the two
            // switches, and a trailing spacer after the last one.
            item { SubpageTopSpacer() }
            item {
                // Both switches pass itemCount 1 and itemIndex 0, so each is the only item of its
                // own group.
                ExpressiveSwitchListItem(
                    checked = settings.developerOptionsEnabled,
                    iconRes = R.drawable.ic_code_24,
                    title = stringResource(R.string.settings_developer_toggle),
                    subtitle = stringResource(R.string.settings_developer_toggle_desc),
                    itemCount = 1,
                    itemIndex = 0,
                    onCheckedChange = onDeveloperOptionsChange,
                )
            }
            item { SubpageSectionSpacer() }
            item {
                ExpressiveSwitchListItem(
                    checked = settings.downloadsGlassDebugEnabled,
                    iconRes = R.drawable.ic_blur_on_24,
                    title = stringResource(R.string.settings_downloads_glass_debug),
                    subtitle = stringResource(R.string.settings_downloads_glass_debug_desc),
                    itemCount = 1,
                    itemIndex = 0,
                    onCheckedChange = onGlassDebugChange,
                )
            }
            item { SubpageTrailingSpacer() }
        }
    }
}
