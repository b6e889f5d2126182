/*
 * Every user setting, persisted whole by [SettingsRepository].
 */
package com.dorvinia.bilitools.data

/**
 * Every field has a default, so AppSettings() describes a fresh install. For example, the live
 * notification starts off, so DownloadNotifier posts nothing until it is enabled.
 * maxConcurrentDownloads starts at 3 and liquidBarWidthFraction at 0.8. Changes are made by copy,
 * since the class is an immutable data class.
 */
data class AppSettings(
    val homeTipsEnabled: Boolean = true,
    val launchSplashAnimationEnabled: Boolean = true,
    val hapticFeedbackLevel: HapticFeedbackLevel = HapticFeedbackLevel.Full,
    val confirmCellularDownload: Boolean = true,
    val hideDownloadedVideosInSystemAlbum: Boolean = false,
    val liveActivityStyleNotificationEnabled: Boolean = false,
    val liveUpdateIcon: LiveUpdateIcon = LiveUpdateIcon.App,
    val maxConcurrentDownloads: Int = 3,
    val convertAudioToMp3: Boolean = false,
    val convertVideoToMp4: Boolean = false,
    val convertXmlDanmakuToAss: Boolean = false,
    val addMetadata: Boolean = true,
    val metadata: DownloadMetadataSettings = DownloadMetadataSettings(),
    val naming: DownloadNamingSettings = DownloadNamingSettings(),
    val defaultDownloadQuality: DefaultDownloadQualitySettings = DefaultDownloadQualitySettings(),
    val downloadPreferenceMemory: DownloadPreferenceMemorySettings = DownloadPreferenceMemorySettings(),
    val dynamicColorEnabled: Boolean = false,
    val themeColor: AppThemeColor = AppThemeColor.Pink,
    val liquidBottomTabsEnabled: Boolean = true,
    val liquidGlassPanelsEnabled: Boolean = true,
    val liquidBarWidthFraction: Float = 0.8f,
    val developerOptionsEnabled: Boolean = false,
    val downloadsGlassDebugEnabled: Boolean = false,
    val ignoredUpdateVersion: String? = null,
    val lastDownloadChoices: DownloadChoices = DownloadChoices(),
    val askBeforeDeletingDownloads: Boolean = true,
)
