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
                        addEntryProvider(SettingsDestination.Main::class, BiliToolsSettingsContentKey1, BiliToolsSettingsMetadata2(emptyMap())) {
                            SettingsMainScreen(settings, navigate, FinishActivityAction(this@SettingsActivity))
                        }
                        addEntryProvider(SettingsDestination.General::class, BiliToolsSettingsContentKey3, BiliToolsSettingsMetadata4(emptyMap())) {
                            GeneralSettingsScreen(settings, viewModel, pop)
                        }
                        addEntryProvider(SettingsDestination.Download::class, BiliToolsSettingsContentKey5, BiliToolsSettingsMetadata6(emptyMap())) {
                            DownloadSettingsScreen(settings, viewModel, navigate, pop)
                        }
                        addEntryProvider(SettingsDestination.Metadata::class, BiliToolsSettingsContentKey7, BiliToolsSettingsMetadata8(emptyMap())) {
                            MetadataSettingsScreen(settings, SetDownloadMetadataAction(viewModel), pop)
                        }
                        addEntryProvider(SettingsDestination.Naming::class, BiliToolsSettingsContentKey9, BiliToolsSettingsMetadata10(emptyMap())) {
                            NamingSettingsScreen(settings, viewModel, pop)
                        }
                        addEntryProvider(SettingsDestination.Language::class, BiliToolsSettingsContentKey11, BiliToolsSettingsMetadata12(emptyMap())) {
                            LanguageSettingsScreen(viewModel, pop)
                        }
                        addEntryProvider(
                            SettingsDestination.DownloadPreferenceMemory::class,
                            BiliToolsSettingsContentKey13,
                            BiliToolsSettingsMetadata14(emptyMap()),
                        ) {
                            DownloadPreferenceMemoryScreen(settings, viewModel, pop)
                        }
                        addEntryProvider(
                            SettingsDestination.DefaultDownloadQuality::class,
                            BiliToolsSettingsContentKey15,
                            BiliToolsSettingsMetadata16(emptyMap()),
                        ) {
                            DefaultDownloadQualityScreen(settings, viewModel, pop)
                        }
                        addEntryProvider(SettingsDestination.Developer::class, BiliToolsSettingsContentKey17, BiliToolsSettingsMetadata18(emptyMap())) {
                            DeveloperSettingsScreen(
                                settings,
                                SetDeveloperOptionsEnabledAction(viewModel),
                                SetDownloadsGlassDebugEnabledAction(viewModel),
                                pop,
                            )
                        }
                        addEntryProvider(SettingsDestination.Appearance::class, BiliToolsSettingsContentKey19, BiliToolsSettingsMetadata20(emptyMap())) {
                            AppearanceSettingsScreen(settings, viewModel, pop)
                        }
                        addEntryProvider(SettingsDestination.About::class, BiliToolsSettingsContentKey21, BiliToolsSettingsMetadata22(emptyMap())) {
                            AboutSettingsScreen(this@SettingsActivity, settings, viewModel, pop)
                        }
                        addEntryProvider(
                            SettingsDestination.OpenSourceLicenses::class,
                            BiliToolsSettingsContentKey23,
                            BiliToolsSettingsMetadata24(emptyMap()),
                        ) {
                            OpenSourceLicensesScreen(pop)
                        }
                    },
                )
            }
        }
    }
}
