/*
 * Copies the report on the IO dispatcher, then shows a saved toast, or passes any failure to
 * diagnosticReportHostFailed.
 */
package com.dorvinia.bilitools.ui.diagnostics

import android.content.Context
import android.net.Uri
import android.widget.Toast

import java.util.concurrent.CancellationException

import com.dorvinia.bilitools.R

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ReportSaveCoroutine(
    private val context: Context,
    private val uri: Uri,
    private val path: String,
) {
    suspend fun run() {
        try {
            // withContext suspends until the copy finishes and then resumes on the caller's
            // dispatcher. The returned byte count is not used.
            withContext(Dispatchers.IO) { ReportCopyOperation(context, uri, path).run() }
            // This line is reached only if the copy did not throw, so the toast never follows a
            // failed save.
            Toast.makeText(context, R.string.diagnostic_saved, Toast.LENGTH_SHORT).show()
        } catch (exception: Exception) {
            // Cancellation must propagate; any other failure is reported to the user.
            if (exception is CancellationException) throw exception
            diagnosticReportHostFailed(context, exception)
        }
    }
}
