/*
 * The diagnostic report sheet, shown for a problem exit that has not been reported yet, with its
 * save and copy actions.
 */
package com.dorvinia.bilitools.ui.diagnostics

import android.content.Context
import android.text.format.DateUtils
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dorvinia.bilitools.R
import com.dorvinia.bilitools.core.AppLog
import com.dorvinia.bilitools.core.DiagnosticExit
import com.dorvinia.bilitools.core.DiagnosticExitHistory
import com.dorvinia.bilitools.core.getAppContainer
import kotlinx.coroutines.launch

/** Shows the report sheet when the app's last problem exit has not been reported yet. */
@Composable
fun PendingDiagnosticReport(history: DiagnosticExitHistory) {
    // Starts as null, so no sheet shows until the loader has answered. Setting it back to null on
    // dismissal takes the sheet out of composition.
    var exit by remember { mutableStateOf<DiagnosticExit?>(null) }
    // Keyed on history, so the lookup runs when this first enters composition and again only if a
    // different history is passed in. A null result leaves the sheet hidden.
    LaunchedEffect(history) { exit = PendingExitLoader(history).run() }
    exit?.let { pending ->
        DiagnosticReportSheet(pending) {
            // Records this exit as reported first, then clears the local state so the sheet goes
            // away in the same step.
            history.markReported(pending)
            exit = null
        }
    }
}

/**
 * The diagnostic report sheet: what went wrong ([exit], or nothing for plain feedback), and saving
 * the report to a document the user picks.
 */
@Composable
fun DiagnosticReportSheet(exit: DiagnosticExit?, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val repository = context.getAppContainer().diagnosticReportRepository
    // skipPartiallyExpanded makes the sheet open fully, with no half-height stop in between.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scope = rememberCoroutineScope()
    // Remembered against sheetState and onDismiss, so one action object serves both the save flow
    // and the close button until either of those changes.
    val dismiss = remember(sheetState, onDismiss) { DismissSheetAction(sheetState, onDismiss) }
    // CreateDocument asks the user where to put a new text/plain document. The callback gets null
    // when the picker is cancelled; then nothing is written and the sheet stays open.
    val saveLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/plain")) { uri ->
        if (uri != null) {
            scope.launch {
                // The report is written first, with exit null for plain feedback. Its path and the
                // chosen uri then go to ReportSaveCoroutine, and the sheet is dismissed only once
                // both steps have returned.
                val report = repository.write(exit)
                ReportSaveCoroutine(context, uri, report.path).run()
                dismiss.run()
            }
        }
    }
    // A swipe down or a scrim tap calls onDismiss directly. The close button instead runs the
    // remembered dismiss action in a coroutine.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Column(Modifier.padding(horizontal = 24.dp).padding(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(
                stringResource(if (exit != null) R.string.diagnostic_title_problem else R.string.diagnostic_feedback),
                style = MaterialTheme.typography.headlineSmall,
            )
            // With an exit, the description carries its reason and its timestamp. The timestamp is
            // read as epoch milliseconds, as DateUtils.formatDateTime expects, and shown as a
            // local date and time.
            Text(
                if (exit != null) {
                    stringResource(
                        R.string.diagnostic_desc_problem,
                        exit.reason,
                        DateUtils.formatDateTime(context, exit.timestamp, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME),
                    )
                } else {
                    stringResource(R.string.diagnostic_desc_feedback)
                },
                style = MaterialTheme.typography.bodyMedium,
            )
            // The file name is only the picker's suggestion; the user may change it.
            Button(onClick = { saveLauncher.launch("bilitools-report.txt") }, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.diagnostic_save))
            }
            TextButton(onClick = { scope.launch { dismiss.run() } }, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.diagnostic_close))
            }
        }
    }
}

/** Logs a failed report step and tells the user. */
internal fun diagnosticReportHostFailed(context: Context, error: Exception) {
    // Logs under the DiagnosticReport tag with the exception attached, then shows a long toast,
    // which is why a Context is needed.
    AppLog.w("DiagnosticReport", "[report] save failed", error)
    Toast.makeText(context, R.string.diagnostic_failed, Toast.LENGTH_LONG).show()
}
