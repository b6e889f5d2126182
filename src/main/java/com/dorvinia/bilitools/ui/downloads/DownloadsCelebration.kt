/*
 * Detects when a batch of downloads has finished with no failure and at least one success, and
 * exposes this as a counter the UI can watch. The composable keeps the last group list across
 * recompositions and compares it with each new list inside an effect keyed on that list. The burst
 * colours are the fixed list below.
 */
package com.dorvinia.bilitools.ui.downloads

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

import com.dorvinia.bilitools.data.model.DownloadGroup
import com.dorvinia.bilitools.data.model.DownloadStatus
import com.dorvinia.bilitools.data.model.isResolvedWithoutFailure

/** Statuses that count as work still in progress. */
private val workingStatuses =
    setOf(DownloadStatus.Pending, DownloadStatus.Running, DownloadStatus.Merging)

/** Colours used for the celebration burst. */
val celebrationColors: List<Color> =
    listOf(
        Color(0xFFFB7299),
        Color(0xFF23ADE5),
        Color(0xFFFFC93C),
        Color(0xFF4FD1A5),
        Color(0xFFA98BF5),
    )

/**
 * True when tasks that were working in [previous] have all resolved without failure in [current],
 * nothing is still working, and at least one of them succeeded.
 */
fun isBatchJustCompleted(previous: List<DownloadGroup>, current: List<DownloadGroup>): Boolean {
    // Collects the ids of tasks that were pending, running or merging before; with A Running and B
    // Success this gives {A}.
    val runningBefore =
        previous
            .asSequence()
            .flatMap { it.tasks.asSequence() }
            .filter { it.status in workingStatuses }
            .map { it.id }
            .toSet()
    if (runningBefore.isEmpty()) {
        return false // Nothing was running before.
    }

    val tasks = current.flatMap { it.tasks }
    // A working task in any group holds off the check, even a task that was not in runningBefore.
    if (tasks.any { it.status in workingStatuses }) {
        return false // Still running.
    }

    // Tasks missing from the current list are ignored, and if all of them are gone the result is
    // false; with A now Success, finished is [A] and the function returns true.
    val finished = tasks.filter { it.id in runningBefore }
    if (finished.isEmpty() || finished.any { !it.status.isResolvedWithoutFailure }) {
        return false
    }
    // Require at least one actual success before celebrating.
    return finished.any { it.status == DownloadStatus.Success }
}

/** Returns a counter that increases each time a watched batch of downloads completes. */
@Composable
fun rememberDownloadCelebrationTrigger(groups: List<DownloadGroup>, visible: Boolean): Int {
    var trigger by remember { mutableIntStateOf(0) }
    val previousGroups = remember { PreviousGroups(groups) }
    LaunchedEffect(groups) {
        if (visible && isBatchJustCompleted(previousGroups.value, groups)) {
            trigger += 1
        }
        // The previous list is replaced after every change, even while hidden, so a batch that
        // finishes off screen is never celebrated later.
        previousGroups.value = groups
    }
    return trigger
}
