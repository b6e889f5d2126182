/*
 * The Download page: concurrent downloads, conversions, metadata, and the pages for naming, default
 * quality and remembered choices.
 */
package com.dorvinia.bilitools.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dorvinia.bilitools.R
import com.dorvinia.bilitools.data.AppSettings
import kotlin.math.roundToInt

/**
 * Builds the Download page as one settings list. It has a concurrency slider, three conversion
 * switches, a metadata switch with a link to its options, and links to the naming, default quality
 * and remembered-choice pages. Switches write through view model actions. Links only call
 * onNavigate with a destination and leave the navigation to the caller. Each group passes its own
 * item count and index, so the count in each row must change with the group's size.
 */
@Composable
internal fun DownloadSettingsScreen(
    settings: AppSettings,
    viewModel: SettingsViewModel,
    onNavigate: (SettingsDestination) -> Unit,
    onBack: () -> Unit,
) {
    SettingsPage(
        title = stringResource(R.string.settings_download_title),
        subtitle = stringResource(R.string.settings_screen_title),
        onBack = onBack,
    ) {
        item { SubpageTopSpacer() }
        item {
            // Range 1 to 5 in steps of 1 gives five positions; the float is rounded before
            // storing, so 2.9 is saved as 3.
            SettingsSliderItem(
                title = stringResource(R.string.settings_max_concurrent),
                valueText = { stringResource(R.string.settings_max_concurrent_value, it.roundToInt()) },
                value = settings.maxConcurrentDownloads.toFloat(),
                valueRange = 1f..5f,
                stepSize = 1f,
                onValueChange = { SetMaxConcurrentDownloadsAction(viewModel)(it.roundToInt()) },
            )
        }
        item { SettingsSectionTitle(stringResource(R.string.settings_download_conversion)) }
        item {
            // First of three conversion switches, indices 0 to 2.
            ExpressiveSwitchListItem(
                checked = settings.convertAudioToMp3,
                iconRes = R.drawable.ic_audio_24,
                title = stringResource(R.string.settings_convert_mp3),
                subtitle = stringResource(R.string.settings_convert_mp3_desc),
                itemCount = 3,
                itemIndex = 0,
                onCheckedChange = SetConvertAudioToMp3Action(viewModel),
            )
        }
        item {
            ExpressiveSwitchListItem(
                checked = settings.convertVideoToMp4,
                iconRes = R.drawable.ic_video_24,
                title = stringResource(R.string.settings_convert_mp4),
                subtitle = stringResource(R.string.settings_convert_mp4_desc),
                itemCount = 3,
                itemIndex = 1,
                onCheckedChange = SetConvertVideoToMp4Action(viewModel),
            )
        }
        item {
            ExpressiveSwitchListItem(
                checked = settings.convertXmlDanmakuToAss,
                iconRes = R.drawable.ic_danmaku_24,
                title = stringResource(R.string.settings_convert_ass),
                subtitle = stringResource(R.string.settings_convert_ass_desc),
                itemCount = 3,
                itemIndex = 2,
                onCheckedChange = SetConvertXmlDanmakuToAssAction(viewModel),
            )
        }
        item { SettingsSectionTitle(stringResource(R.string.settings_download_metadata)) }
        // Paired with the metadata link below as a group of two; the link is shown even when
        // adding metadata is off.
        item {
            ExpressiveSwitchListItem(
                checked = settings.addMetadata,
                iconRes = R.drawable.ic_tag_24,
                title = stringResource(R.string.settings_add_metadata),
                subtitle = stringResource(R.string.settings_add_metadata_desc),
                itemCount = 2,
                itemIndex = 0,
                onCheckedChange = AddMetadataSetter(viewModel),
            )
        }
        item {
            SettingsLinkListItem(
                iconRes = R.drawable.ic_album_24,
                title = stringResource(R.string.settings_metadata_options),
                subtitle = null,
                itemCount = 2,
                itemIndex = 1,
                onClick = { onNavigate(SettingsDestination.Metadata) },
            )
        }
        item { SettingsSectionTitle(stringResource(R.string.settings_download_defaults)) }
        // Each entry holds a destination, icon and title; adding one here also updates the group's
        // item count.
        val links = listOf(
            Triple(SettingsDestination.Naming, R.drawable.ic_text_24, R.string.settings_naming_title),
            Triple(SettingsDestination.DefaultDownloadQuality, R.drawable.ic_hd_24, R.string.settings_default_quality_title),
            Triple(SettingsDestination.DownloadPreferenceMemory, R.drawable.ic_memory_24, R.string.settings_preference_memory_title),
        )
        // Destructures each triple and gives every link its list position as its group index.
        links.forEachIndexed { index, (destination, iconRes, titleRes) ->
            item {
                SettingsLinkListItem(
                    iconRes = iconRes,
                    title = stringResource(titleRes),
                    subtitle = null,
                    itemCount = links.size,
                    itemIndex = index,
                    onClick = { onNavigate(destination) },
                )
            }
        }
        item { SubpageTrailingSpacer() }
    }
}
