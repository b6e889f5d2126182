/*
 * Whether download choices are remembered between downloads, and which groups of them.
 */
package com.dorvinia.bilitools.ui.settings

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dorvinia.bilitools.R
import com.dorvinia.bilitools.data.AppSettings
import com.dorvinia.bilitools.data.DownloadPreferenceGroup

/**
 * Builds the page for remembered download choices: a master switch, a description of the groups
 * that animates with that switch, and one switch per DownloadPreferenceGroup. Every change copies
 * the stored memory with one field changed and passes it to the setter. Turning the master switch
 * off leaves the chosen groups in place. It only disables their rows, so they come back as they
 * were.
 */
@Composable
internal fun DownloadPreferenceMemoryScreen(
    settings: AppSettings,
    viewModel: SettingsViewModel,
    onBack: () -> Unit,
) {
    val memory = settings.downloadPreferenceMemory
    val setMemory = DownloadPreferenceMemorySetter(viewModel)
    SettingsPage(
        title = stringResource(R.string.settings_preference_memory_title),
        subtitle = stringResource(R.string.settings_download_title),
        onBack = onBack,
    ) {
        // Spacer and description content come from shared singleton lambdas rather than new
        // lambdas on each recomposition.
        item(content = DownloadPreferenceMemoryScreenSingletons.topSpacer)
        item {
            ExpressiveSwitchListItem(
                checked = memory.enabled,
                iconRes = R.drawable.ic_memory_24,
                title = stringResource(R.string.settings_preference_memory_enabled),
                subtitle = stringResource(R.string.settings_preference_memory_enabled_desc),
                itemCount = 1,
                itemIndex = 0,
                onCheckedChange = { setMemory(memory.copy(enabled = it)) },
            )
        }
        item(content = DownloadPreferenceMemoryScreenSingletons.sectionSpacer)
        item {
            // Keyed on the enabled flag, so the description animates between its two states when
            // the master switch flips.
            AnimatedContent(
                targetState = memory.enabled,
                modifier = Modifier.padding(horizontal = 16.dp),
                content = DownloadPreferenceMemoryScreenSingletons.groupsDescription,
            )
        }
        item(content = DownloadPreferenceMemoryScreenSingletons.descriptionSpacer)
        // Every group gets a row; membership is a set, so checking adds the group and unchecking
        // removes it, with no duplicates.
        itemsIndexed(DownloadPreferenceGroup.entries) { index, group ->
            ExpressiveSwitchListItem(
                checked = group in memory.groups,
                iconRes = R.drawable.ic_memory_24,
                title = stringResource(group.labelRes()),
                subtitle = stringResource(R.string.settings_preference_memory_group_desc),
                enabled = memory.enabled,
                itemCount = DownloadPreferenceGroup.entries.size,
                itemIndex = index,
                onCheckedChange = { checked ->
                    setMemory(memory.copy(groups = if (checked) memory.groups + group else memory.groups - group))
                },
            )
        }
        item(content = DownloadPreferenceMemoryScreenSingletons.bottomSpacer)
    }
}

/**
 * Exhaustive over the groups, so a new group will not compile until it has a label.
 */
private fun DownloadPreferenceGroup.labelRes(): Int = when (this) {
    DownloadPreferenceGroup.Embedding -> R.string.settings_preference_group_embedding
    DownloadPreferenceGroup.MiscExports -> R.string.settings_preference_group_misc
    DownloadPreferenceGroup.Nfo -> R.string.settings_preference_group_nfo
    DownloadPreferenceGroup.Danmaku -> R.string.settings_preference_group_danmaku
    DownloadPreferenceGroup.Images -> R.string.settings_preference_group_images
    DownloadPreferenceGroup.Opus -> R.string.settings_preference_group_opus
}
