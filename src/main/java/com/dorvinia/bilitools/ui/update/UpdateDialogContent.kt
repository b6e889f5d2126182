/*
 * The sheet for a newer release: its notes, and download, ignore once and open the release page.
 * [onDismissSheet] runs once the sheet has closed.
 */
package com.dorvinia.bilitools.ui.update

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dorvinia.bilitools.R
import com.dorvinia.bilitools.data.ReleaseInfo
import com.dorvinia.bilitools.ui.markdown.MarkdownContent
import com.dorvinia.bilitools.ui.markdown.MarkdownDocument
import com.dorvinia.bilitools.update.AppUpdateManager
import com.dorvinia.bilitools.update.UpdateStartResult
import kotlinx.coroutines.launch

@Composable
fun UpdateDialogContent(
    activity: AppCompatActivity,
    release: ReleaseInfo,
    currentVersion: String,
    onDismissSheet: () -> Unit,
) {
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val isVisible = remember { mutableStateOf(true) }
    val scope = rememberCoroutineScope()
    val manager = remember(activity) { AppUpdateManager(activity) }
    val notes by produceState<MarkdownDocument?>(null, release) { value = parseReleaseNotes(release) }
    LaunchedEffect(isVisible.value) { if (!isVisible.value) onDismissSheet() }
    if (!isVisible.value) return
    ModalBottomSheet(onDismissRequest = { isVisible.value = false }, sheetState = sheetState) {
        Column(Modifier.padding(horizontal = 24.dp).padding(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(release.title ?: release.tagName, style = MaterialTheme.typography.headlineSmall)
            Text(
                stringResource(R.string.update_dialog_versions, currentVersion, release.versionName),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            notes?.let {
                MarkdownContent(it, Modifier.heightIn(max = 320.dp).verticalScroll(rememberScrollState()))
            }
            Button(
                onClick = {
                    val message = when (val result = manager.startDownload(release)) {
                        UpdateStartResult.Started -> activity.getString(R.string.update_start_started)
                        UpdateStartResult.AlreadyRunning -> activity.getString(R.string.update_start_running)
                        UpdateStartResult.MissingAsset -> activity.getString(R.string.update_start_missing_asset)
                        is UpdateStartResult.Failed -> activity.getString(R.string.update_start_failed, result.message)
                    }
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.update_dialog_download)) }
            Row(horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
                TextButton(onClick = {
                    manager.ignoreRelease(release.versionName)
                    scope.launch { hideSheetAndClose(sheetState, isVisible) }
                }) { IgnoreOnceLabel() }
                OutlinedButton(onClick = {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(release.htmlUrl)))
                }) { OpenReleaseLabel() }
            }
        }
    }
}
