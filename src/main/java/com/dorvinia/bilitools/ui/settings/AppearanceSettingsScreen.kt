/*
 * The Appearance page: dynamic colour, the theme colour, and the liquid tabs with their glass and
 * width.
 */
package com.dorvinia.bilitools.ui.settings

import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dorvinia.bilitools.R
import com.dorvinia.bilitools.data.AppSettings
import com.dorvinia.bilitools.data.AppThemeColor
import com.dorvinia.bilitools.ui.isLiquidGlassSupported
import kotlin.math.roundToInt

/**
 * Builds the Appearance page as one settings list: a dynamic colour switch, a horizontal row of
 * theme colours, and a liquid section. Each control writes through the view model and reads back
 * from settings. The liquid section's layout depends on two inputs. isLiquidGlassSupported decides
 * whether the glass switch exists, and so how many items the group has. The liquid tabs setting
 * decides whether the bar width slider is shown.
 */
@Composable
internal fun AppearanceSettingsScreen(
    settings: AppSettings,
    viewModel: SettingsViewModel,
    onBack: () -> Unit,
) {
    // One option per AppThemeColor entry in enum order, with its colour resolved during
    // composition and Color.White as the second colour for every option.
    val options = AppThemeColor.entries.map { ColorSchemeOption(it, colorResource(it.colorRes), Color.White) }
    // Read once per composition and used twice below; the tabs switch's item count and the glass
    // row's presence must agree.
    val glassSupported = isLiquidGlassSupported()
    SettingsPage(
        title = stringResource(R.string.settings_appearance_title),
        subtitle = stringResource(R.string.settings_screen_title),
        onBack = onBack,
    ) {
        item { SubpageTopSpacer() }
        item {
            // A group of one item, so it takes the single-item shape.
            ExpressiveSwitchListItem(
                checked = settings.dynamicColorEnabled,
                iconRes = R.drawable.ic_palette_24,
                title = stringResource(R.string.settings_dynamic_color),
                subtitle = stringResource(R.string.settings_dynamic_color_desc),
                itemCount = 1,
                itemIndex = 0,
                onCheckedChange = DynamicColorSetter(viewModel),
            )
        }
        item { SettingsSectionTitle(stringResource(R.string.settings_theme_color)) }
        // Only the hint depends on dynamic colour; the picker stays visible and still sets the
        // theme colour while dynamic colour is on.
        if (settings.dynamicColorEnabled) {
            item { SettingsHintText(stringResource(R.string.settings_theme_color_dynamic_hint)) }
        }
        item {
            // The picker holds the options, the stored colour and the setter, and each LazyRow
            // index renders through it.
            val picker = ColorSchemePickerItem(options, settings.themeColor, viewModel::setThemeColor)
            LazyRow {
                // Keys come from each option's themeColor through ColorSchemeItemKey;
                // ColorSchemeItemsNoContentType returns null for any item it is given.
                items(
                    count = options.size,
                    key = ColorSchemeItemKey({ (it as ColorSchemeOption).themeColor }, options),
                    contentType = ColorSchemeItemContentType(ColorSchemeItemsNoContentType, options),
                ) { index -> with(picker) { invoke(index) } }
            }
        }
        item { SettingsSectionTitle(stringResource(R.string.settings_liquid)) }
        item {
            // Alone in its group when glass is unsupported, otherwise the first of two with the
            // glass switch below.
            ExpressiveSwitchListItem(
                checked = settings.liquidBottomTabsEnabled,
                iconRes = R.drawable.ic_tabs_24,
                title = stringResource(R.string.settings_liquid_tabs),
                subtitle = stringResource(R.string.settings_liquid_tabs_desc),
                itemCount = if (glassSupported) 2 else 1,
                itemIndex = 0,
                onCheckedChange = SetLiquidBottomTabsEnabledAction(viewModel),
            )
        }
        if (glassSupported) {
            item {
                ExpressiveSwitchListItem(
                    checked = settings.liquidGlassPanelsEnabled,
                    iconRes = R.drawable.ic_blur_on_24,
                    title = stringResource(R.string.settings_liquid_glass),
                    subtitle = stringResource(R.string.settings_liquid_glass_desc),
                    itemCount = 2,
                    itemIndex = 1,
                    onCheckedChange = SetLiquidGlassPanelsEnabledAction(viewModel),
                )
            }
        }
        // The width slider is hidden while liquid tabs are off, but the stored fraction is kept.
        if (settings.liquidBottomTabsEnabled) {
            item { SubpageSectionSpacer() }
            item {
                // The range from 0.5 to 1 in steps of 0.05 gives 11 positions; the label shows a
                // percentage, so 0.75 reads as 75.
                SettingsSliderItem(
                    title = stringResource(R.string.settings_liquid_bar_width),
                    valueText = { stringResource(R.string.settings_liquid_bar_width_value, (it * 100).roundToInt()) },
                    value = settings.liquidBarWidthFraction,
                    valueRange = 0.5f..1f,
                    stepSize = 0.05f,
                    onValueChange = SetLiquidBarWidthFractionAction(viewModel),
                )
            }
        }
        item { SubpageTrailingSpacer() }
    }
}
