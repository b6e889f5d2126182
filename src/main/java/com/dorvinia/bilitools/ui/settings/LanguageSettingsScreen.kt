/*
 * The app's language: the device's, or one the app has text for.
 */
package com.dorvinia.bilitools.ui.settings

import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dorvinia.bilitools.R
import com.dorvinia.bilitools.core.AppLanguage

@Composable
internal fun LanguageSettingsScreen(viewModel: SettingsViewModel, onBack: () -> Unit) {
    val current = AppLanguage.fromLocale(AppCompatDelegate.getApplicationLocales()[0]) ?: AppLanguage.System
    SettingsPage(
        title = stringResource(R.string.settings_language_title),
        subtitle = stringResource(R.string.settings_screen_title),
        onBack = onBack,
    ) {
        item { SubpageTopSpacer() }
        itemsIndexed(AppLanguage.entries) { index, language ->
            SettingsChoiceListItem(
                title = stringResource(
                    when (language) {
                        AppLanguage.System -> R.string.settings_language_system
                        AppLanguage.SimplifiedChinese -> R.string.settings_language_zh_hans
                        AppLanguage.TraditionalChinese -> R.string.settings_language_zh_hant
                        AppLanguage.English -> R.string.settings_language_en
                    },
                ),
                selected = language == current,
                itemCount = AppLanguage.entries.size,
                itemIndex = index,
                onClick = { viewModel.setLanguage(language) },
            )
        }
        item { SubpageTrailingSpacer() }
    }
}
