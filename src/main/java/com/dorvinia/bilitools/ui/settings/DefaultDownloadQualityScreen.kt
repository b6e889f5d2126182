/*
 * The default quality page: the highest streams, or a chosen resolution, audio bitrate and codec.
 */
package com.dorvinia.bilitools.ui.settings

import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dorvinia.bilitools.R
import com.dorvinia.bilitools.data.AppSettings
import com.dorvinia.bilitools.data.DefaultDownloadVideoCodec
import com.dorvinia.bilitools.data.DownloadQualityMode
import kotlin.math.roundToInt

/**
 * Sets the default download quality. A list of modes is always shown; when the mode is Fixed,
 * sliders for resolution and audio and a codec choice list appear under it. Each slider works in
 * list indices: the stored id is looked up by indexOfFirst, and the rounded slider value is turned
 * back into that list's id. Every change copies the stored quality with one field replaced and
 * passes it to the setter, so the other fields stay as they were. These option lists fix the
 * slider order, left to right.
 */
private val resolutionOptions = listOf(
    ResolutionOption(16, R.string.quality_360p),
    ResolutionOption(32, R.string.quality_480p),
    ResolutionOption(64, R.string.quality_720p),
    ResolutionOption(80, R.string.quality_1080p),
    ResolutionOption(112, R.string.quality_1080p_plus),
    ResolutionOption(116, R.string.quality_1080p60),
    ResolutionOption(120, R.string.quality_4k),
)

/**
 * The slider follows this list's order rather than id order; the ids here do not ascend.
 */
private val audioBitrateOptions = listOf(
    AudioBitrateOption(30216, R.string.audio_64k),
    AudioBitrateOption(30232, R.string.audio_132k),
    AudioBitrateOption(30280, R.string.audio_192k),
    AudioBitrateOption(30250, R.string.audio_dolby),
    AudioBitrateOption(30251, R.string.audio_hires),
)

/**
 * Shown as a choice group in this order, with its size as the group's item count.
 */
private val codecOptions = listOf(
    CodecQualityOption(DefaultDownloadVideoCodec.Avc, R.string.codec_avc),
    CodecQualityOption(DefaultDownloadVideoCodec.Hevc, R.string.codec_hevc),
    CodecQualityOption(DefaultDownloadVideoCodec.Av1, R.string.codec_av1),
)

/**
 * The streams a download starts with: the highest or lowest on offer, or a fixed resolution, audio
 * bitrate and codec, the first two chosen on sliders over their options.
 */
@Composable
internal fun DefaultDownloadQualityScreen(
    settings: AppSettings,
    viewModel: SettingsViewModel,
    onBack: () -> Unit,
) {
    val quality = settings.defaultDownloadQuality
    // One setter for every control below; each call sends a complete copied quality.
    val setQuality = DefaultDownloadQualitySetter(viewModel)
    SettingsPage(
        title = stringResource(R.string.settings_default_quality_title),
        subtitle = stringResource(R.string.settings_download_title),
        onBack = onBack,
    ) {
        item { SubpageTopSpacer() }
        // One choice per DownloadQualityMode entry; the exhaustive when below means a new entry
        // will not compile until it gets a label.
        itemsIndexed(DownloadQualityMode.entries) { index, mode ->
            SettingsChoiceListItem(
                title = stringResource(
                    when (mode) {
                        DownloadQualityMode.Highest -> R.string.settings_quality_mode_highest
                        DownloadQualityMode.Lowest -> R.string.settings_quality_mode_lowest
                        DownloadQualityMode.Fixed -> R.string.settings_quality_mode_fixed
                    },
                ),
                selected = quality.mode == mode,
                itemCount = DownloadQualityMode.entries.size,
                itemIndex = index,
                onClick = { setQuality(quality.copy(mode = mode)) },
            )
        }
        // Switching away from Fixed hides these controls, but copy(mode = ...) keeps the fixed
        // resolution, audio and codec for later.
        if (quality.mode == DownloadQualityMode.Fixed) {
            item { SubpageSectionSpacer() }
            item {
                // A stored id not in the list gives -1, which is coerced to 0, so the slider shows
                // the first option and the stored id stays unchanged until it moves. A value of
                // 3.0 rounds to index 3, which is id 80.
                SettingsSliderItem(
                    title = stringResource(R.string.settings_quality_resolution),
                    valueText = { stringResource(resolutionOptions[it.roundToInt()].labelRes) },
                    value = resolutionOptions.indexOfFirst { it.id == quality.resolutionId }.coerceAtLeast(0).toFloat(),
                    valueRange = 0f..resolutionOptions.lastIndex.toFloat(),
                    stepSize = 1f,
                    onValueChange = { setQuality(quality.copy(resolutionId = resolutionOptions[it.roundToInt()].id)) },
                )
            }
            item { SubpageSectionSpacer() }
            item {
                // Same index mapping over five options, a range of 0 to 4; at 2.0 it stores 30280.
                SettingsSliderItem(
                    title = stringResource(R.string.settings_quality_audio),
                    valueText = { stringResource(audioBitrateOptions[it.roundToInt()].labelRes) },
                    value = audioBitrateOptions.indexOfFirst { it.id == quality.audioBitrateId }.coerceAtLeast(0).toFloat(),
                    valueRange = 0f..audioBitrateOptions.lastIndex.toFloat(),
                    stepSize = 1f,
                    onValueChange = { setQuality(quality.copy(audioBitrateId = audioBitrateOptions[it.roundToInt()].id)) },
                )
            }
            item { SettingsSectionTitle(stringResource(R.string.settings_quality_codec)) }
            // The selection is matched by codec value, so a stored codec not in this list leaves
            // no row selected.
            itemsIndexed(codecOptions) { index, option ->
                SettingsChoiceListItem(
                    title = stringResource(option.labelRes),
                    selected = quality.codec == option.codec,
                    itemCount = codecOptions.size,
                    itemIndex = index,
                    onClick = { setQuality(quality.copy(codec = option.codec)) },
                )
            }
        }
        item { SubpageTrailingSpacer() }
    }
}
