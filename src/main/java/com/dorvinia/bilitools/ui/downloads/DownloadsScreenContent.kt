/*
 * The Downloads tab: the records as the worker keeps them, with their actions.
 */
package com.dorvinia.bilitools.ui.downloads

import android.content.Context
import android.content.Intent
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.core.content.FileProvider
import com.dorvinia.bilitools.R
import com.dorvinia.bilitools.core.getAppContainer
import com.dorvinia.bilitools.data.AppSettings
import com.dorvinia.bilitools.data.DownloadRepository
import com.dorvinia.bilitools.data.DownloadWorker
import com.dorvinia.bilitools.data.model.DownloadGroup
import com.dorvinia.bilitools.data.model.DownloadItem
import com.dorvinia.bilitools.data.model.DownloadStatus
import com.dorvinia.bilitools.ui.diagnostics.DiagnosticReportSheet
import com.dorvinia.bilitools.ui.eggs.ConfettiBurst
import com.dorvinia.bilitools.ui.haptics.HapticThresholdGate
import com.dorvinia.bilitools.ui.haptics.rememberAppHaptics
import com.dorvinia.bilitools.ui.isLiquidGlassSupported
import java.io.File
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * Collects groups, live transfers and settings as state, so each emission recomposes the screen
 * with plain values.
 */
@Composable
fun DownloadsScreen(onOpenHome: () -> Unit, modifier: Modifier = Modifier) {
    val container = LocalContext.current.getAppContainer()
    val groups by container.downloadRepository.groups.collectAsState()
    val transfers by container.downloadWorker.transfers.collectAsState()
    val settings by container.settingsRepository.settings.collectAsState()
    // Runs once per entry into composition. Until the repository has loaded, the screen shows
    // whatever groups it already holds.
    LaunchedEffect(Unit) { container.downloadRepository.ensureLoaded() }
    DownloadsScreenContent(groups, transfers, settings, container.downloadWorker, onOpenHome, modifier)
}

/**
 * Sections of downloading and downloaded groups; a long press starts multi-select, a swipe to the
 * left goes through the DownloadsSwipeStage stages, and a task opens its actions.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun DownloadsScreenContent(
    groups: List<DownloadGroup>,
    transfers: Map<Long, DownloadWorker.Transfer>,
    settings: AppSettings,
    worker: DownloadWorker,
    onOpenHome: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val container = context.getAppContainer()
    // Null means multi-select is off. An empty set keeps the selection bar up with nothing picked.
    // The set holds group ids.
    var selection by remember { mutableStateOf<Set<Long>?>(null) }
    // Ids of groups whose task rows are shown. The next line holds the section types that are
    // folded shut; both live only as long as this composition.
    var expanded by remember { mutableStateOf(emptySet<Long>()) }
    var collapsed by remember { mutableStateOf(emptySet<DownloadSectionType>()) }
    // Group ids waiting for the user to confirm deletion in the dialog.
    var deleteRequest by remember { mutableStateOf<Set<Long>?>(null) }
    var overlay by remember { mutableStateOf<DownloadsTaskActionsOverlayRequest?>(null) }
    var details by remember { mutableStateOf<DownloadItem?>(null) }
    var feedback by remember { mutableStateOf(false) }
    // The glass look needs both the setting and isLiquidGlassSupported(). The debug outline
    // follows its own setting.
    val glassStyle = DownloadsGlassStyle(settings.liquidGlassPanelsEnabled && isLiquidGlassSupported(), settings.downloadsGlassDebugEnabled)
    val motion = rememberDownloadsSelectionMotion(selection != null)
    // A group lands in Downloaded only when all its tasks succeeded, and in Downloading otherwise,
    // so each group appears in exactly one section before arrange orders it.
    val sections = DownloadSectionType.entries.map { type ->
        val members = type.arrange(groups.filter { it.presentation(transfers).completed == (type == DownloadSectionType.Downloaded) })
        // A section's speed is the sum of its groups' live speeds.
        val speed = members.sumOf { it.presentation(transfers).speedBytesPerSec }
        DownloadsSectionUi(type, members, speed, collapsed = type in collapsed)
    }
    // Deletion runs in the composition's scope, and selection clears right away without waiting
    // for the worker.
    fun delete(ids: Set<Long>, files: Boolean) {
        scope.launch { worker.delete(ids, files) }
        selection = null
    }

    Box(modifier.fillMaxSize()) {
        Scaffold(
            topBar = {
                val chosen = selection
                if (chosen != null) {
                    // allSelected compares counts only. Toggling all either selects every group id
                    // or empties the set while staying in multi-select. Delete opens the confirm
                    // dialog when the setting asks for it; otherwise it deletes the chosen groups
                    // with their files at once.
                    DownloadsSelectionChrome(
                        selectedCount = chosen.size,
                        allSelected = chosen.size == groups.size,
                        onExit = { selection = null },
                        onToggleAll = { selection = if (chosen.size == groups.size) emptySet() else groups.map { it.id }.toSet() },
                        onDelete = { if (settings.askBeforeDeletingDownloads) deleteRequest = chosen else delete(chosen, true) },
                    )
                } else {
                    TopAppBar(title = { Text(stringResource(R.string.downloads_title)) })
                }
            },
        ) { padding ->
            if (groups.isEmpty()) {
                // The empty state replaces the list and offers a way to Home. The return that
                // follows stops the list from being built.
                Column(Modifier.fillMaxSize().padding(padding), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(stringResource(R.string.downloads_empty), style = MaterialTheme.typography.bodyLarge)
                    Button(onClick = onOpenHome, modifier = Modifier.padding(top = 16.dp), content = DownloadsScreenContentSingletons.openHomeButtonContent)
                }
                return@Scaffold
            }
            LazyColumn(Modifier.fillMaxSize().padding(padding), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Sections without groups are left out entirely, header included. Headers are
                // keyed by section type and cards by group id.
                sections.filter { it.groups.isNotEmpty() }.forEach { section ->
                    item(key = section.type) {
                        // Tapping a header adds its type to collapsed or removes it, which hides
                        // or shows that section's cards.
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier.fillMaxWidth().clickable { collapsed = if (section.collapsed) collapsed - section.type else collapsed + section.type }
                                .padding(horizontal = 16.dp, vertical = 8.dp),
                        ) {
                            Text(
                                stringResource(if (section.type == DownloadSectionType.Downloading) R.string.downloads_section_downloading else R.string.downloads_section_downloaded, section.groups.size),
                                style = MaterialTheme.typography.titleSmall,
                                color = MaterialTheme.colorScheme.primary,
                                modifier = Modifier.weight(1f),
                            )
                            // The section's speed is shown only while it is above zero.
                            if (section.speedBytesPerSec > 0) Text(android.text.format.Formatter.formatShortFileSize(context, section.speedBytesPerSec) + "/s")
                        }
                    }
                    if (!section.collapsed) {
                        items(section.groups, key = { it.id }) { group ->
                            val presentation = group.presentation(transfers)
                            val chosen = selection
                            // A long press starts multi-select with this group chosen, or adds it
                            // to an existing selection. Toggling does nothing while selection is
                            // null. Tapping a task opens its panel at the row's window bounds.
                            // Tasks with an output path get every DownloadsTaskAction; the others
                            // get only Delete.
                            GroupCard(
                                group = group,
                                presentation = presentation,
                                motion = motion,
                                selectionMode = chosen != null,
                                selected = chosen?.contains(group.id) == true,
                                expanded = group.id in expanded,
                                onLongPress = { selection = (chosen ?: emptySet()) + group.id },
                                onToggleSelection = { selection = chosen?.let { if (group.id in it) it - group.id else it + group.id } },
                                onToggleExpanded = { expanded = if (group.id in expanded) expanded - group.id else expanded + group.id },
                                onAction = {
                                    val ids = group.tasks.map { it.id }.toSet()
                                    when (presentation.action) {
                                        // Pause, Resume and Retry act on every task id in the
                                        // group. Expand only adds the group to expanded and never
                                        // collapses it.
                                        DownloadsGroupAction.Pause -> scope.launch { worker.pause(ids) }
                                        DownloadsGroupAction.Resume -> scope.launch { worker.resume(ids) }
                                        DownloadsGroupAction.Retry -> scope.launch { worker.retry(ids) }
                                        DownloadsGroupAction.Expand -> expanded = expanded + group.id
                                    }
                                },
                                onSwiped = { stage ->
                                    when (stage) {
                                        DownloadsSwipeStage.RevealRecords -> expanded = expanded + group.id
                                        // Clearing records and deleting files differ only in the
                                        // files flag passed to the worker.
                                        DownloadsSwipeStage.ClearRecords -> delete(setOf(group.id), files = false)
                                        DownloadsSwipeStage.DeleteFiles -> delete(setOf(group.id), files = true)
                                    }
                                },
                                transfers = transfers,
                                onTaskClick = { task, anchor ->
                                    overlay = DownloadsTaskActionsOverlayRequest(
                                        task.id, task.title, anchor, glassStyle,
                                        if (task.outputPath != null) DownloadsTaskAction.entries else listOf(DownloadsTaskAction.Delete),
                                    )
                                },
                            )
                        }
                    }
                }
            }
        }
        // Placed after the Scaffold in the Box, so the confetti draws over the whole screen.
        ConfettiBurst(rememberDownloadCelebrationTrigger(groups, visible = true), celebrationColors, Modifier.fillMaxSize())
    }

    // The task is looked up again by id in the current groups. If it has gone by the time an
    // action is picked, the panel simply closes.
    overlay?.let { request ->
        val task = groups.flatMap { it.tasks }.firstOrNull { it.id == request.itemId }
        TaskActionsOverlay(request, onDismiss = { overlay = null }, onDetails = { details = task; overlay = null }) { action ->
            overlay = null
            // The overlay is cleared before this check, so a vanished task still closes the panel.
            if (task == null) return@TaskActionsOverlay
            when (action) {
                DownloadsTaskAction.Open -> openTaskFile(context, task, Intent.ACTION_VIEW)
                DownloadsTaskAction.Share -> openTaskFile(context, task, Intent.ACTION_SEND)
                // Deletes only this one task, together with its files, and leaves the group and
                // any selection as they are.
                DownloadsTaskAction.Delete -> scope.launch { worker.deleteTasks(setOf(task.id), deleteFiles = true) }
            }
        }
    }
    // Sending feedback from the details sheet closes it and opens the report sheet with no exit,
    // which is the plain feedback form.
    details?.let { task -> DownloadsDetailsSheet(task, onDismiss = { details = null }, onFeedback = { details = null; feedback = true }) }
    if (feedback) DiagnosticReportSheet(exit = null) { feedback = false }
    // Cancel, Don't ask again and Delete are laid out by DownloadsDeleteDialogButtonsPolicy. Don't
    // ask again saves the setting in the background and deletes at once, files included.
    deleteRequest?.let { ids ->
        AlertDialog(
            onDismissRequest = { deleteRequest = null },
            title = { Text(pluralStringResource(R.plurals.download_delete_title, ids.size, ids.size)) },
            text = { Text(stringResource(R.string.download_delete_message)) },
            confirmButton = {
                Layout(
                    measurePolicy = DownloadsDeleteDialogButtonsPolicy,
                    content = {
                        TextButton(onClick = { deleteRequest = null }, content = DownloadsScreenContentSingletons.cancelLabel)
                        TextButton(
                            onClick = {
                                scope.launch { container.settingsRepository.update { it.copy(askBeforeDeletingDownloads = false) } }
                                deleteRequest = null
                                delete(ids, true)
                            },
                            content = DownloadsScreenContentSingletons.dontAskAgainLabel,
                        )
                        TextButton(onClick = { deleteRequest = null; delete(ids, true) }, content = DownloadsScreenContentSingletons.deleteLabel)
                    },
                )
            },
        )
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun GroupCard(
    group: DownloadGroup,
    presentation: DownloadsGroupPresentation,
    motion: DownloadsSelectionMotion,
    selectionMode: Boolean,
    selected: Boolean,
    expanded: Boolean,
    onLongPress: () -> Unit,
    onToggleSelection: () -> Unit,
    onToggleExpanded: () -> Unit,
    onAction: () -> Unit,
    onSwiped: (DownloadsSwipeStage) -> Unit,
    transfers: Map<Long, DownloadWorker.Transfer>,
    onTaskClick: (DownloadItem, Rect) -> Unit,
) {
    val haptics = rememberAppHaptics()
    // The drag offset is in pixels and never goes above 0. Width starts at 1 and is kept at least
    // 1, so the stage ratio never divides by zero.
    var offset by remember { mutableFloatStateOf(0f) }
    var width by remember { mutableFloatStateOf(1f) }
    // One haptic gate per swipe stage, kept across recompositions.
    val gates = remember { DownloadsSwipeStage.entries.associateWith { HapticThresholdGate() } }
    // Stage comes from the share of the width dragged left. At a width of 1000 px, an offset of
    // -600 gives 0.6, which is ClearRecords. On a shared boundary the first branch wins: exactly
    // 0.75 is DeleteFiles and 0.5 is ClearRecords. Below 0.25, including 0, there is no stage.
    fun stage(): DownloadsSwipeStage? = when (-offset / width) {
        in 0.75f..Float.MAX_VALUE -> DownloadsSwipeStage.DeleteFiles
        in 0.5f..0.75f -> DownloadsSwipeStage.ClearRecords
        in 0.25f..0.5f -> DownloadsSwipeStage.RevealRecords
        else -> null
    }
    Box(Modifier.padding(horizontal = motion.cardInset).fillMaxWidth()) {
        // The hint lies behind the card, in the part that the card uncovers as it slides.
        stage()?.let {
            // Aligned to the end with width fraction -offset/width, so the hint fills just the
            // strip the sliding card has uncovered.
            Text(
                stringResource(
                    when (it) {
                        DownloadsSwipeStage.RevealRecords -> R.string.downloads_swipe_reveal
                        DownloadsSwipeStage.ClearRecords -> R.string.downloads_swipe_clear
                        DownloadsSwipeStage.DeleteFiles -> R.string.downloads_swipe_delete_files
                    },
                ),
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier.align(Alignment.CenterEnd).fillMaxWidth(-offset / width).padding(horizontal = 8.dp),
            )
        }
        // A tap toggles selection in multi-select and expands or collapses otherwise. A long press
        // always buzzes and calls onLongPress, even in multi-select.
        Surface(
            shape = MaterialTheme.shapes.large,
            color = if (selected) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surfaceContainer,
            modifier = Modifier
                .fillMaxWidth()
                .onGloballyPositioned { width = it.size.width.toFloat().coerceAtLeast(1f) }
                .offset { IntOffset(offset.roundToInt(), 0) }
                .pointerInput(selectionMode) {
                    // The input block restarts when selectionMode changes, and in multi-select it
                    // installs no swipe detector at all.
                    if (selectionMode) return@pointerInput
                    // Releasing fires the stage reached, snaps the card back and resets the gates
                    // so the next drag buzzes again. A cancelled drag snaps back without firing.
                    // Each move is clamped so the card can only slide left.
                    detectHorizontalDragGestures(
                        onDragEnd = {
                            stage()?.let(onSwiped)
                            offset = 0f
                            gates.values.forEach { it.reset() }
                        },
                        onDragCancel = { offset = 0f },
                    ) { _, delta ->
                        offset = (offset + delta).coerceAtMost(0f)
                        val current = stage()
                        // Each gate is told whether the current stage is at or past its own, by
                        // declaration order. haptics.select() runs when the gate calls back with
                        // true.
                        gates.forEach { (stage, gate) -> gate.update(current != null && current >= stage) { if (it) haptics.select() } }
                    }
                }
                .combinedClickable(onLongClick = { haptics.longPress(); onLongPress() }) { if (selectionMode) onToggleSelection() else onToggleExpanded() },
        ) {
            Column {
                // allMissing is set only for completed groups in which every task has at least one
                // output path and none of those paths exists on disk. A task with no paths keeps
                // it false. The files are checked on each recomposition.
                DownloadsGroupHeader(
                    group = group,
                    presentation = presentation,
                    selectionMode = selectionMode,
                    selectionMotion = motion,
                    selected = selected,
                    expanded = expanded,
                    allMissing = presentation.completed && group.tasks.all { task -> task.outputPaths.isNotEmpty() && task.outputPaths.none { File(it).exists() } },
                    headlineColor = MaterialTheme.colorScheme.onSurface,
                    supportingColor = MaterialTheme.colorScheme.onSurfaceVariant,
                    coverPlaceholderColor = MaterialTheme.colorScheme.surfaceVariant,
                    onToggleSelection = onToggleSelection,
                    onToggleExpanded = onToggleExpanded,
                    onAction = onAction,
                )
                // Task rows stay hidden in multi-select even for expanded groups. The expanded set
                // itself is kept, so they come back afterwards.
                if (expanded && !selectionMode) {
                    group.tasks.forEach { task -> TaskRow(task, transfers[task.id], onTaskClick) }
                }
            }
        }
    }
}

@Composable
private fun TaskRow(task: DownloadItem, transfer: DownloadWorker.Transfer?, onClick: (DownloadItem, Rect) -> Unit) {
    // Window bounds are refreshed on each layout, so a click passes the row's latest position.
    // Before the first layout they are Rect.Zero.
    var bounds by remember { mutableStateOf(Rect.Zero) }
    Column(
        Modifier.fillMaxWidth().onGloballyPositioned { bounds = it.boundsInWindow() }.clickable { onClick(task, bounds) }
            .padding(horizontal = 16.dp, vertical = 8.dp),
    ) {
        Text(task.title, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // A failed task shows its error text when it has one. Every other case shows the status
        // label.
        Text(
            task.errorText()?.takeIf { task.status == DownloadStatus.Failed } ?: stringResource(statusLabel(task.status)),
            style = MaterialTheme.typography.bodySmall,
            color = if (task.status == DownloadStatus.Failed) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // A progress bar appears only while a transfer exists. It is determinate when the total is
        // positive and indeterminate otherwise.
        if (transfer != null) {
            val total = transfer.bytesTotal
            if (total != null && total > 0) {
                LinearProgressIndicator(progress = { transfer.bytesDone.toFloat() / total }, modifier = Modifier.fillMaxWidth())
            } else {
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }
        }
    }
}

/** A task's error to read; the code of a task that the app's end cut off reads from the app's strings. */
@Composable
private fun DownloadItem.errorText(): String? =
    if (error == DownloadRepository.INTERRUPTED) stringResource(R.string.downloads_status_interrupted) else error

/**
 * Running and Merging share one label. The when is exhaustive, so a new DownloadStatus needs its
 * own branch here.
 */
private fun statusLabel(status: DownloadStatus): Int = when (status) {
    DownloadStatus.Pending -> R.string.downloads_status_waiting
    DownloadStatus.Running -> R.string.downloads_status_running
    DownloadStatus.Merging -> R.string.downloads_status_running
    DownloadStatus.Paused -> R.string.downloads_status_paused
    DownloadStatus.Failed -> R.string.downloads_status_failed
    DownloadStatus.Success -> R.string.downloads_status_done
}

/** A task's actions, in a small panel beside the task. */
@Composable
private fun TaskActionsOverlay(
    request: DownloadsTaskActionsOverlayRequest,
    onDismiss: () -> Unit,
    onDetails: () -> Unit,
    onAction: (DownloadsTaskAction) -> Unit,
) {
    // The panel is offset by the anchor's left edge and its bottom edge, which puts it under the
    // tapped row.
    Popup(
        offset = IntOffset(request.anchorInWindow.left.roundToInt(), request.anchorInWindow.bottom.roundToInt()),
        onDismissRequest = onDismiss,
    ) {
        Surface(
            shape = MaterialTheme.shapes.medium,
            color = request.glassStyle.containerColor,
            shadowElevation = 6.dp,
            border = if (request.glassStyle.debug) androidx.compose.foundation.BorderStroke(1.dp, Color.Magenta) else null,
        ) {
            Column {
                Text(request.title, style = MaterialTheme.typography.labelLarge, modifier = Modifier.padding(12.dp))
                // Actions are listed in the request's order, and Details is always last.
                request.actions.forEach { action ->
                    DropdownMenuItem(
                        text = {
                            Text(stringResource(when (action) {
                                DownloadsTaskAction.Open -> R.string.downloads_task_open
                                DownloadsTaskAction.Share -> R.string.downloads_task_share
                                DownloadsTaskAction.Delete -> R.string.download_delete
                            }))
                        },
                        onClick = { onAction(action) },
                    )
                }
                DropdownMenuItem(text = { Text(stringResource(R.string.downloads_task_details)) }, onClick = onDetails)
            }
        }
    }
}

private fun openTaskFile(context: Context, task: DownloadItem, action: String) {
    // Nothing happens when the task has no output path.
    val file = File(task.outputPath ?: return)
    // The authority is the package name plus .files, and FileProvider needs a provider declared
    // with exactly that authority.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
    // The read grant lets the chosen app open the content URI. NEW_TASK allows starting from a
    // context that is not an Activity.
    val intent = Intent(action).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK).apply {
        if (action == Intent.ACTION_SEND) putExtra(Intent.EXTRA_STREAM, uri).setType("*/*") else setDataAndType(uri, "*/*")
    }
    context.startActivity(Intent.createChooser(intent, task.title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/** Multi-select's bar: leave, select or unselect all, and delete. */
@Composable
internal fun DownloadsSelectionChrome(
    selectedCount: Int,
    allSelected: Boolean,
    onExit: () -> Unit,
    onToggleAll: () -> Unit,
    onDelete: () -> Unit,
) {
    TopAppBar(
        navigationIcon = { IconButton(onClick = onExit, content = DownloadsSelectionChromeSingletons.exitIcon) },
        title = { Text(stringResource(R.string.downloads_multi_count, selectedCount)) },
        actions = {
            TextButton(onClick = onToggleAll) {
                // The select-all label animates between its two states whenever allSelected
                // changes. Delete is disabled at zero selected.
                AnimatedContent(allSelected, label = "selectAll", content = DownloadsSelectionChromeSingletons.selectAllLabel)
            }
            TextButton(onClick = onDelete, enabled = selectedCount > 0) { Text(stringResource(R.string.download_delete)) }
        },
    )
}

/** A task's output file and size, with a way to send feedback. */
@Composable
internal fun DownloadsDetailsSheet(task: DownloadItem, onDismiss: () -> Unit, onFeedback: () -> Unit) {
    // Only files that exist add to the size. When none exists the size is null and shows as a
    // dash, not 0.
    val files = task.outputPaths.map(::File).filter { it.exists() }
    // The path lists every recorded output, one per line, including files that are missing. A task
    // with no paths gets null, which shows as a dash.
    val output = DownloadOutputDetails(task.outputPaths.joinToString("\n").ifEmpty { null }, files.takeIf { it.isNotEmpty() }?.sumOf { it.length() })
    val context = LocalContext.current
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.padding(horizontal = 24.dp).padding(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(task.title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                IconButton(onClick = onDismiss, content = DownloadsDetailsSheetSingletons.closeIcon)
            }
            Text(stringResource(R.string.downloads_details_path, output.path ?: "—"))
            Text(stringResource(R.string.downloads_details_size, output.sizeBytes?.let { android.text.format.Formatter.formatFileSize(context, it) } ?: "—"))
            // The error is shown for any status that has one, unlike the task row, which shows it
            // only for failed tasks.
            task.errorText()?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Button(onClick = onFeedback, modifier = Modifier.fillMaxWidth(), content = DownloadsDetailsSheetSingletons.feedbackLabel)
        }
    }
}
