/*
 * The General page: home tips, the launch animation, haptics, and how downloads behave and notify.
 */
package com.dorvinia.bilitools.ui.settings

import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dorvinia.bilitools.R
import com.dorvinia.bilitools.data.AppSettings
import com.dorvinia.bilitools.data.HapticFeedbackLevel
import com.dorvinia.bilitools.data.LiveUpdateIcon

@Composable
internal fun GeneralSettingsScreen(
    settings: AppSettings,
    viewModel: SettingsViewModel,
    onBack: () -> Unit,
) {
    SettingsPage(
        title = stringResource(R.string.settings_general_title),
        subtitle = stringResource(R.string.settings_screen_title),
        onBack = onBack,
    ) {
        item { SubpageTopSpacer() }
        item {
            ExpressiveSwitchListItem(
                checked = settings.homeTipsEnabled,
                iconRes = R.drawable.ic_tips_24,
                title = stringResource(R.string.settings_home_tips),
                subtitle = stringResource(R.string.settings_home_tips_desc),
                itemCount = 2,
                itemIndex = 0,
                onCheckedChange = SetHomeTipsEnabledAction(viewModel),
            )
        }
        item {
            ExpressiveSwitchListItem(
                checked = settings.launchSplashAnimationEnabled,
                iconRes = R.drawable.ic_animation_24,
                title = stringResource(R.string.settings_launch_splash),
                subtitle = stringResource(R.string.settings_launch_splash_desc),
                itemCount = 2,
                itemIndex = 1,
                onCheckedChange = SetLaunchSplashAnimationEnabledAction(viewModel),
            )
        }
        item { SettingsSectionTitle(stringResource(R.string.settings_haptic_feedback)) }
        itemsIndexed(HapticFeedbackLevel.entries) { index, level ->
            SettingsChoiceListItem(
                title = stringResource(level.labelRes()),
                selected = settings.hapticFeedbackLevel == level,
                itemCount = HapticFeedbackLevel.entries.size,
                itemIndex = index,
                onClick = { SetHapticFeedbackLevelAction(viewModel)(level) },
            )
        }
        item { SettingsSectionTitle(stringResource(R.string.settings_download_behaviour)) }
        item {
            ExpressiveSwitchListItem(
                checked = settings.confirmCellularDownload,
                iconRes = R.drawable.ic_cellular_24,
                title = stringResource(R.string.settings_confirm_cellular),
                subtitle = stringResource(R.string.settings_confirm_cellular_desc),
                itemCount = 3,
                itemIndex = 0,
                onCheckedChange = SetConfirmCellularDownloadAction(viewModel),
            )
        }
        item {
            ExpressiveSwitchListItem(
                checked = settings.hideDownloadedVideosInSystemAlbum,
                iconRes = R.drawable.ic_image_24,
                title = stringResource(R.string.settings_hide_in_album),
                subtitle = stringResource(R.string.settings_hide_in_album_desc),
                itemCount = 3,
                itemIndex = 1,
                onCheckedChange = SetHideDownloadedVideosInSystemAlbumAction(viewModel),
            )
        }
        item {
            ExpressiveSwitchListItem(
                checked = settings.liveActivityStyleNotificationEnabled,
                iconRes = R.drawable.ic_notification_24,
                title = stringResource(R.string.settings_live_activity),
                subtitle = stringResource(R.string.settings_live_activity_desc),
                itemCount = 3,
                itemIndex = 2,
                onCheckedChange = LiveActivityStyleSetter(viewModel),
            )
        }
        item { SettingsSectionTitle(stringResource(R.string.settings_live_update_icon)) }
        itemsIndexed(LiveUpdateIcon.entries) { index, icon ->
            SettingsChoiceListItem(
                title = stringResource(
                    if (icon == LiveUpdateIcon.App) R.string.settings_live_update_icon_app else R.string.settings_live_update_icon_download,
                ),
                selected = settings.liveUpdateIcon == icon,
                itemCount = LiveUpdateIcon.entries.size,
                itemIndex = index,
                onClick = { LiveUpdateIconSetter(viewModel)(icon) },
            )
        }
        item { SubpageTrailingSpacer() }
    }
}

private fun HapticFeedbackLevel.labelRes(): Int = when (this) {
    HapticFeedbackLevel.Off -> R.string.settings_haptic_off
    HapticFeedbackLevel.Light -> R.string.settings_haptic_light
    HapticFeedbackLevel.Full -> R.string.settings_haptic_full
}
