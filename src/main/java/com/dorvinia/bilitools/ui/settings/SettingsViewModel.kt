/*
 * The settings pages' back stack, and every setting they change, each persisted at once. With a
 * SavedStateHandle in its constructor the default factory builds it with the creating activity's
 * own Application rather than the first one that factory saw.
 */
package com.dorvinia.bilitools.ui.settings

import android.app.Application
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.runtime.mutableStateListOf
import androidx.core.os.LocaleListCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import com.dorvinia.bilitools.core.AppLanguage
import com.dorvinia.bilitools.core.getAppContainer
import com.dorvinia.bilitools.core.naming.NamingShape
import com.dorvinia.bilitools.core.naming.NamingTemplateScope
import com.dorvinia.bilitools.data.AppSettings
import com.dorvinia.bilitools.data.AppThemeColor
import com.dorvinia.bilitools.data.DefaultDownloadQualitySettings
import com.dorvinia.bilitools.data.DownloadMetadataSettings
import com.dorvinia.bilitools.data.DownloadNamingSettings
import com.dorvinia.bilitools.data.DownloadPreferenceMemorySettings
import com.dorvinia.bilitools.data.HapticFeedbackLevel
import com.dorvinia.bilitools.data.LiveUpdateIcon
import com.dorvinia.bilitools.data.TopLevelFolderMode
import kotlinx.coroutines.flow.StateFlow

class SettingsViewModel(application: Application, @Suppress("UNUSED_PARAMETER") savedStateHandle: SavedStateHandle) :
    AndroidViewModel(application) {
    private val repository = application.getAppContainer().settingsRepository

    val settings: StateFlow<AppSettings> = repository.settings

    /** Starts at Main; the last entry is the page on screen. */
    val backStack = mutableStateListOf<SettingsDestination>(SettingsDestination.Main)

    fun navigateTo(destination: SettingsDestination) {
        backStack.add(destination)
    }

    fun popDestination() {
        if (backStack.size > 1) backStack.removeAt(backStack.lastIndex)
    }

    fun setHomeTipsEnabled(enabled: Boolean) = repository.update { it.copy(homeTipsEnabled = enabled) }

    fun setLaunchSplashAnimationEnabled(enabled: Boolean) =
        repository.update { it.copy(launchSplashAnimationEnabled = enabled) }

    fun setHapticFeedbackLevel(level: HapticFeedbackLevel) = repository.update { it.copy(hapticFeedbackLevel = level) }

    fun setConfirmCellularDownload(enabled: Boolean) = repository.update { it.copy(confirmCellularDownload = enabled) }

    fun setHideDownloadedVideosInSystemAlbum(enabled: Boolean) =
        repository.update { it.copy(hideDownloadedVideosInSystemAlbum = enabled) }

    fun setLiveActivityStyleNotificationEnabled(enabled: Boolean) =
        repository.update { it.copy(liveActivityStyleNotificationEnabled = enabled) }

    fun setLiveUpdateIcon(icon: LiveUpdateIcon) = repository.update { it.copy(liveUpdateIcon = icon) }

    fun setMaxConcurrentDownloads(count: Int) = repository.update { it.copy(maxConcurrentDownloads = count) }

    fun setConvertAudioToMp3(enabled: Boolean) = repository.update { it.copy(convertAudioToMp3 = enabled) }

    fun setConvertVideoToMp4(enabled: Boolean) = repository.update { it.copy(convertVideoToMp4 = enabled) }

    fun setConvertXmlDanmakuToAss(enabled: Boolean) = repository.update { it.copy(convertXmlDanmakuToAss = enabled) }

    fun setAddMetadata(enabled: Boolean) = repository.update { it.copy(addMetadata = enabled) }

    fun setDownloadMetadata(settings: DownloadMetadataSettings) = repository.update { it.copy(metadata = settings) }

    fun setDefaultDownloadQuality(settings: DefaultDownloadQualitySettings) =
        repository.update { it.copy(defaultDownloadQuality = settings) }

    fun setDownloadPreferenceMemory(settings: DownloadPreferenceMemorySettings) =
        repository.update { it.copy(downloadPreferenceMemory = settings) }

    fun setNamingCleanSeparators(enabled: Boolean) = updateNaming { it.copy(cleanSeparators = enabled) }

    fun setNamingOverwriteExistingFiles(enabled: Boolean) = updateNaming { it.copy(overwriteExistingFiles = enabled) }

    fun setNamingShowSinglePageNumber(enabled: Boolean) = updateNaming { it.copy(showSinglePageNumber = enabled) }

    fun setNamingTopLevelFolderMode(mode: TopLevelFolderMode) = updateNaming { it.copy(topLevelFolderMode = mode) }

    fun setNamingTemplate(shape: NamingShape, scope: NamingTemplateScope, template: String) = updateNaming {
        it.copy(templates = it.templates + (shape to (it.templates[shape].orEmpty() + (scope to template))))
    }

    fun clearNamingTemplate(shape: NamingShape, scope: NamingTemplateScope) = updateNaming {
        val rest = it.templates[shape].orEmpty() - scope
        it.copy(templates = if (rest.isEmpty()) it.templates - shape else it.templates + (shape to rest))
    }

    fun setDynamicColorEnabled(enabled: Boolean) = repository.update { it.copy(dynamicColorEnabled = enabled) }

    fun setThemeColor(color: AppThemeColor) = repository.update { it.copy(themeColor = color) }

    fun setLiquidBottomTabsEnabled(enabled: Boolean) = repository.update { it.copy(liquidBottomTabsEnabled = enabled) }

    fun setLiquidGlassPanelsEnabled(enabled: Boolean) = repository.update { it.copy(liquidGlassPanelsEnabled = enabled) }

    fun setLiquidBarWidthFraction(fraction: Float) = repository.update { it.copy(liquidBarWidthFraction = fraction) }

    fun setDeveloperOptionsEnabled(enabled: Boolean) = repository.update { it.copy(developerOptionsEnabled = enabled) }

    fun setDownloadsGlassDebugEnabled(enabled: Boolean) =
        repository.update { it.copy(downloadsGlassDebugEnabled = enabled) }

    /** The app's own language lives with AppCompat, which stores it and applies it to every activity. */
    fun setLanguage(language: AppLanguage) = AppCompatDelegate.setApplicationLocales(
        LocaleListCompat.forLanguageTags(language.languageTag),
    )

    private fun updateNaming(transform: (DownloadNamingSettings) -> DownloadNamingSettings) =
        repository.update { it.copy(naming = transform(it.naming)) }
}
