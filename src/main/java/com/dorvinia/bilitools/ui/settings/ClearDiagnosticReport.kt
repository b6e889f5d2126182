/*
 * Clears the stored diagnostic report through the app container's repository and tells the user by
 * toast whether it worked.
 */
package com.dorvinia.bilitools.ui.settings

import android.widget.Toast
import com.dorvinia.bilitools.R
import com.dorvinia.bilitools.core.AppLog
import com.dorvinia.bilitools.core.getAppContainer
import java.io.IOException

internal suspend fun clearDiagnosticReport(activity: SettingsActivity) {
    // Only IOException is caught, logged and shown as a long failure toast; any other exception
    // propagates to the caller.
    try {
        val repository = activity.applicationContext.getAppContainer().diagnosticReportRepository
        repository.clear()
        Toast.makeText(activity, R.string.diagnostic_cleared, Toast.LENGTH_SHORT).show()
    } catch (error: IOException) {
        AppLog.w("SettingsActivity", "[report] clear failed", error)
        Toast.makeText(activity, R.string.diagnostic_failed, Toast.LENGTH_LONG).show()
    }
}
