/*
 * Throttles the speed and ETA shown for a task list. The returned estimate picks up the caller's
 * latest values on a one-second tick while any task runs, and resets when the task key changes.
 */
package com.dorvinia.bilitools.ui.downloads

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState

import com.dorvinia.bilitools.data.DownloadTransferEstimate
import com.dorvinia.bilitools.data.model.DownloadItem
import com.dorvinia.bilitools.data.model.DownloadStatus

import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

@Composable
fun rememberDownloadTransferEstimate(
    tasks: List<DownloadItem>,
    speedBytesPerSec: Long,
    etaSeconds: Long?,
): DownloadTransferEstimate {
    val incomingEstimate = DownloadTransferEstimate(
        speedBytesPerSec = speedBytesPerSec,
        etaSeconds = etaSeconds,
    )
    // Lets the running loop read the newest speed and ETA without restarting on each
    // recomposition.
    val currentIncomingEstimate by rememberUpdatedState(incomingEstimate)
    // Progress ticks alone leave this key unchanged; a status change, such as Running to Paused,
    // replaces it.
    val sampleKey = tasks.map { Triple(it.id, it.status, it.progressIndeterminate) }
    // Reset the displayed estimate whenever the set of tasks or their states change
    val displayedEstimate = remember(sampleKey) { mutableStateOf(incomingEstimate) }

    LaunchedEffect(sampleKey) {
        // With nothing running, the reset value stays fixed until the key changes.
        if (tasks.none { it.status == DownloadStatus.Running }) return@LaunchedEffect
        // Refresh the shown estimate once per second while something is running
        while (isActive) {
            delay(1_000)
            displayedEstimate.value = currentIncomingEstimate
        }
    }

    return displayedEstimate.value
}
