/*
 * Runs one update check and reports the outcome: a dialog for a newer release, a short toast with
 * the error text on failure, and nothing when current.
 */
package com.dorvinia.bilitools.ui.settings

import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.dorvinia.bilitools.R
import com.dorvinia.bilitools.data.UpdateCheckResult
import com.dorvinia.bilitools.data.UpdateRepository
import com.dorvinia.bilitools.ui.update.UpdateDialog

internal suspend fun checkUpdateAndNotify(
    repository: UpdateRepository,
    activity: SettingsActivity,
    checkingUpdate: MutableState<Boolean>
) {
    // The check suspends until the repository returns, and exactly one branch then runs for the
    // result kind.
    when (val result = repository.checkForUpdate()) {
        is UpdateCheckResult.UpdateAvailable -> {
            UpdateDialog.show(
                activity = activity,
                release = result.release,
                currentVersion = result.currentVersion
            )
        }

        is UpdateCheckResult.UpToDate -> {
            // Keep it quiet when up-to-date.
        }

        is UpdateCheckResult.Failed -> {
            Toast.makeText(
                activity,
                activity.getString(R.string.settings_check_update_toast_failed, result.errorMessage),
                Toast.LENGTH_SHORT
            ).show()
        }
    }
    // Reset to false after whichever branch ran, including the quiet up-to-date case.
    checkingUpdate.value = false
}
