/*
 * The settings pages, on a navigation3 back stack that SettingsViewModel keeps.
 */
package com.dorvinia.bilitools.ui.settings

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.ViewModelLazy
import androidx.navigation3.runtime.entryProvider
import androidx.navigation3.ui.NavDisplay
import com.dorvinia.bilitools.ui.applySettingsThemeOverlays
import com.dorvinia.bilitools.ui.theme.BiliToolsTheme

class SettingsActivity : AppCompatActivity() {
    private val viewModel: SettingsViewModel by ViewModelLazy(
        SettingsViewModel::class,
        ViewModelStoreProducer(this),
        ViewModelFactoryProducer(this),
        ViewModelExtrasProducer(null, this),
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        applySettingsThemeOverlays()
        super.onCreate(savedInstanceState)
        val navigate = NavigateToAction(viewModel)
        val pop = PopDestinationAction(viewModel)
        setContent {
            val settings by viewModel.settings.collectAsState()
            BiliToolsTheme(settings) {
                NavDisplay(
                    backStack = viewModel.backStack,
                    onBack = pop,
                    entryProvider = entryProvider(fallback = BiliToolsSettingsUnknownScreen) {
                        addEntryProvider(SettingsDestination.Main::class, BiliToolsSettingsMainContentKey, BiliToolsSettingsMainMetadata(emptyMap())) {
                            SettingsMainScreen(settings, navigate, FinishActivityAction(this@SettingsActivity))
                        }
                        addEntryProvider(SettingsDestination.General::class, BiliToolsSettingsGeneralContentKey, BiliToolsSettingsGeneralMetadata(emptyMap())) {
                            GeneralSettingsScreen(settings, viewModel, pop)
                        }
                        addEntryProvider(SettingsDestination.Download::class, BiliToolsSettingsDownloadContentKey, BiliToolsSettingsDownloadMetadata(emptyMap())) {
                            DownloadSettingsScreen(settings, viewModel, navigate, pop)
                        }
                        addEntryProvider(SettingsDestination.Metadata::class, BiliToolsSettingsMetadataContentKey, BiliToolsSettingsMetadataMetadata(emptyMap())) {
                            MetadataSettingsScreen(settings, SetDownloadMetadataAction(viewModel), pop)
                        }
                        addEntryProvider(SettingsDestination.Naming::class, BiliToolsSettingsNamingContentKey, BiliToolsSettingsNamingMetadata(emptyMap())) {
                            NamingSettingsScreen(settings, viewModel, pop)
                        }
                        addEntryProvider(SettingsDestination.Language::class, BiliToolsSettingsLanguageContentKey, BiliToolsSettingsLanguageMetadata(emptyMap())) {
                            LanguageSettingsScreen(viewModel, pop)
                        }
                        addEntryProvider(
                            SettingsDestination.DownloadPreferenceMemory::class,
                            BiliToolsSettingsDownloadPreferenceMemoryContentKey,
                            BiliToolsSettingsDownloadPreferenceMemoryMetadata(emptyMap()),
                        ) {
                            DownloadPreferenceMemoryScreen(settings, viewModel, pop)
                        }
                        addEntryProvider(
                            SettingsDestination.DefaultDownloadQuality::class,
                            BiliToolsSettingsDefaultDownloadQualityContentKey,
                            BiliToolsSettingsDefaultDownloadQualityMetadata(emptyMap()),
                        ) {
                            DefaultDownloadQualityScreen(settings, viewModel, pop)
                        }
                        addEntryProvider(SettingsDestination.Developer::class, BiliToolsSettingsDeveloperContentKey, BiliToolsSettingsDeveloperMetadata(emptyMap())) {
                            DeveloperSettingsScreen(
                                settings,
                                SetDeveloperOptionsEnabledAction(viewModel),
                                SetDownloadsGlassDebugEnabledAction(viewModel),
                                pop,
                            )
                        }
                        addEntryProvider(SettingsDestination.Appearance::class, BiliToolsSettingsAppearanceContentKey, BiliToolsSettingsAppearanceMetadata(emptyMap())) {
                            AppearanceSettingsScreen(settings, viewModel, pop)
                        }
                        addEntryProvider(SettingsDestination.About::class, BiliToolsSettingsAboutContentKey, BiliToolsSettingsAboutMetadata(emptyMap())) {
                            AboutSettingsScreen(this@SettingsActivity, settings, viewModel, pop)
                        }
                        addEntryProvider(
                            SettingsDestination.OpenSourceLicenses::class,
                            BiliToolsSettingsOpenSourceLicensesContentKey,
                            BiliToolsSettingsOpenSourceLicensesMetadata(emptyMap()),
                        ) {
                            OpenSourceLicensesScreen(pop)
                        }
                    },
                )
            }
        }
    }
}
