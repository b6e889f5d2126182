/*
 * The list of settings pages; Developer shows once developer options are on.
 */
package com.dorvinia.bilitools.ui.settings

import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dorvinia.bilitools.R
import com.dorvinia.bilitools.data.AppSettings

@Composable
internal fun SettingsMainScreen(
    settings: AppSettings,
    onNavigate: (SettingsDestination) -> Unit,
    onBack: () -> Unit,
) {
    val entries = listOfNotNull(
        SettingsEntry(SettingsDestination.General, R.drawable.ic_tune_24, R.string.settings_general_title, R.string.settings_general_summary),
        SettingsEntry(SettingsDestination.Download, R.drawable.ic_download_24, R.string.settings_download_title, R.string.settings_download_summary),
        SettingsEntry(SettingsDestination.Appearance, R.drawable.ic_palette_24, R.string.settings_appearance_title, R.string.settings_appearance_summary),
        SettingsEntry(SettingsDestination.Language, R.drawable.ic_language_24, R.string.settings_language_title, R.string.settings_language_summary),
        SettingsEntry(SettingsDestination.Developer, R.drawable.ic_code_24, R.string.settings_developer_title, R.string.settings_developer_summary)
            .takeIf { settings.developerOptionsEnabled },
        SettingsEntry(SettingsDestination.About, R.drawable.ic_info_24, R.string.settings_about_title, R.string.settings_about_summary),
        SettingsEntry(SettingsDestination.OpenSourceLicenses, R.drawable.ic_license_24, R.string.settings_licenses_title, R.string.settings_licenses_summary),
    )
    SettingsPage(
        title = stringResource(R.string.settings_screen_title),
        subtitle = stringResource(R.string.app_name),
        onBack = onBack,
    ) {
        item { SubpageTopSpacer() }
        itemsIndexed(entries) { index, entry ->
            SettingsLinkListItem(
                iconRes = entry.iconRes,
                title = stringResource(entry.titleRes),
                subtitle = stringResource(entry.summaryRes),
                itemCount = entries.size,
                itemIndex = index,
                onClick = { onNavigate(entry.destination) },
            )
        }
        item { SubpageTrailingSpacer() }
    }
}
