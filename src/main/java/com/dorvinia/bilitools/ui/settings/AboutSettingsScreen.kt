/*
 * About: the mascot and its lines, the version (tapping it unlocks developer options), the update
 * check with its status, and clearing the diagnostic report.
 */
package com.dorvinia.bilitools.ui.settings

import android.os.SystemClock
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dorvinia.bilitools.R
import com.dorvinia.bilitools.core.getAppContainer
import com.dorvinia.bilitools.data.AppSettings
import com.dorvinia.bilitools.ui.eggs.rememberEasterEggCopy
import com.dorvinia.bilitools.ui.haptics.rememberAppHaptics
import kotlinx.coroutines.launch

/**
 * Builds the About page as one settings list: a mascot header, a version row that counts taps
 * toward developer options, an update-check row and a row that clears the diagnostic report. The
 * version row passes the tap time and the current developer flag to a remembered counter. It maps
 * the outcome to an optional toast, and only the Unlocked outcome turns developer options on. The
 * update row shares the local checkingUpdate flag with checkUpdateAndNotify. Its status line
 * combines that flag with the repository's lastResult flow. Both coroutines run in the screen's
 * own scope.
 */
@Composable
internal fun AboutSettingsScreen(
    activity: SettingsActivity,
    settings: AppSettings,
    viewModel: SettingsViewModel,
    onBack: () -> Unit,
) {
    val container = activity.getAppContainer()
    // Remembered so the package info is read once while this screen stays composed; a null
    // versionName becomes an empty subtitle and empty status input.
    val versionName = remember { activity.packageManager.getPackageInfo(activity.packageName, 0).versionName.orEmpty() }
    // The mascot copy may be null; the controller's speech, when present, becomes the header's
    // second line.
    val controller = rememberAboutMascotController(copy = rememberEasterEggCopy()?.mascot, haptics = rememberAppHaptics())
    // True from the moment the update row is clicked; the row's clickable is disabled while it
    // holds, so it cannot start a second check.
    val checkingUpdate = remember { mutableStateOf(false) }
    // Collected as state, so the status text recomposes whenever the repository publishes a new
    // last result.
    val lastResult by container.updateRepository.lastResult.collectAsState()
    // Remembered so the tap history survives recomposition; a fresh counter on each recomposition
    // would never reach the unlock count.
    val tapCounter = remember { DeveloperOptionsTapCounter() }
    // Launches for the update check and report clearing belong to this composition, so they are
    // cancelled if the screen leaves it.
    val scope = rememberCoroutineScope()
    SettingsPage(
        title = stringResource(R.string.settings_about_title),
        subtitle = stringResource(R.string.settings_screen_title),
        onBack = onBack,
    ) {
        item { SubpageTopSpacer() }
        item {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                AboutMascotIcon(controller, contentDescription = stringResource(R.string.settings_about_mascot))
                Column(Modifier.padding(start = 16.dp)) {
                    Text(stringResource(R.string.app_name), style = MaterialTheme.typography.titleLarge)
                    // When the controller has no speech the column shows only the app name.
                    controller.speech?.let { Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.primary) }
                }
            }
        }
        item {
            // Version, update and clear rows form one group of three, using indices 0, 1 and 2;
            // the update row matches this with groupShape(1, 3).
            SettingsLinkListItem(
                iconRes = R.drawable.ic_info_24,
                title = stringResource(R.string.settings_about_version_title),
                subtitle = versionName,
                itemCount = 3,
                itemIndex = 0,
                onClick = {
                    val message = when (val outcome = tapCounter.tap(SystemClock.uptimeMillis(), settings.developerOptionsEnabled)) {
                        // A tap that neither counts down nor changes state shows no toast.
                        DeveloperTapOutcome.None -> null
                        is DeveloperTapOutcome.StepsAway -> activity.resources.getQuantityString(
                            R.plurals.settings_developer_steps_away, outcome.steps, outcome.steps,
                        )
                        // The setting is written as a side effect of building the message, so the
                        // unlock happens even though the toast is shown afterward.
                        DeveloperTapOutcome.Unlocked -> activity.getString(R.string.settings_developer_unlocked)
                            .also { SetDeveloperOptionsEnabledAction(viewModel)(true) }
                        // Reported because the counter was given settings.developerOptionsEnabled
                        // as true.
                        DeveloperTapOutcome.AlreadyEnabled -> activity.getString(R.string.settings_developer_already_enabled)
                    }
                    message?.let { Toast.makeText(activity, it, Toast.LENGTH_SHORT).show() }
                },
            )
        }
        item {
            // A plain ListItem rather than a link item, because this row needs a live status line
            // and an enabled flag; clip gives it the middle-of-three group shape.
            ListItem(
                headlineContent = { Text(stringResource(R.string.settings_check_update)) },
                supportingContent = {
                    UpdateCheckStatusText(UpdateCheckUiState.of(checkingUpdate.value, lastResult), versionName)
                },
                leadingContent = { Icon(painterResource(R.drawable.ic_update_24), contentDescription = null) },
                colors = SettingsExpressiveDefaults.listItemColors,
                modifier = Modifier
                    .clip(SettingsExpressiveShapes.groupShape(1, 3))
                    .clickable(enabled = !checkingUpdate.value) {
                        // Set before launching, so the row is disabled in the same frame as the
                        // click and is not left open until the coroutine starts.
                        checkingUpdate.value = true
                        scope.launch { checkUpdateAndNotify(container.updateRepository, activity, checkingUpdate) }
                    },
            )
        }
        item {
            // The last of the three grouped rows; clearing runs in the screen scope and shows no
            // result here.
            SettingsLinkListItem(
                iconRes = R.drawable.ic_delete_24,
                title = stringResource(R.string.settings_clear_report),
                subtitle = stringResource(R.string.settings_clear_report_desc),
                itemCount = 3,
                itemIndex = 2,
                onClick = { scope.launch { clearDiagnosticReport(activity) } },
            )
        }
        item { SubpageTrailingSpacer() }
    }
}
