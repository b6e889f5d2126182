/*
 * What a downloads group shows: its header and footer from its tasks and transfers, and the motion
 * and slots of selection.
 */
package com.dorvinia.bilitools.ui.downloads

import android.content.Context
import android.text.format.DateUtils
import android.text.format.Formatter
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Transition
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.updateTransition
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.CircularWavyProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.layout
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.lerp
import com.dorvinia.bilitools.R
import com.dorvinia.bilitools.data.DownloadTransferEstimate
import com.dorvinia.bilitools.data.DownloadWorker
import com.dorvinia.bilitools.data.model.DownloadGroup
import com.dorvinia.bilitools.data.model.DownloadStatus
import kotlin.math.roundToInt

/** What a group's header shows: done or not, its progress and speed, and its one action. */
internal data class DownloadsGroupPresentation(
    val completed: Boolean,
    val speedBytesPerSec: Long,
    val etaSeconds: Long?,
    val action: DownloadsGroupAction,
    val progressUnknown: Boolean,
    val progressFraction: Float,
)

/**
 * Picked by presentation in priority order: Retry, then Pause, then Resume, with Expand as the
 * fallback.
 */
internal enum class DownloadsGroupAction { Pause, Resume, Retry, Expand }

/**
 * Statuses that still count as in progress. They drive the Pause action and the waiting footer;
 * Paused, Failed and Success fall outside them.
 */
private val WORKING = setOf(DownloadStatus.Pending, DownloadStatus.Running, DownloadStatus.Merging)

internal fun DownloadGroup.presentation(transfers: Map<Long, DownloadWorker.Transfer>): DownloadsGroupPresentation {
    // Only tasks that have an entry in transfers count as running here, whatever their status.
    // Tasks without one add nothing to speed, remaining bytes or ETA.
    val running = tasks.mapNotNull { transfers[it.id] }
    val speed = running.sumOf { it.speedBytesPerSec }
    // An unknown total counts as 0, and the sum is floored at 0. The ETA uses this value only when
    // every running total is known.
    val remaining = running.sumOf { (it.bytesTotal ?: 0L) - it.bytesDone }.coerceAtLeast(0)
    // Averages per-task fractions. A Success task counts 1, a task with a positive total counts
    // done/total, and anything else counts 0. For example, one Success, one at 50 of 200 bytes,
    // and one Pending give (1 + 0.25 + 0) / 3 ≈ 0.42. Coercing the size to at least 1 keeps an
    // empty group at 0 rather than NaN.
    val fraction = tasks.sumOf { task ->
        when {
            task.status == DownloadStatus.Success -> 1.0
            else -> transfers[task.id]?.let { t -> t.bytesTotal?.takeIf { it > 0 }?.let { t.bytesDone.toDouble() / it } } ?: 0.0
        }
    } / tasks.size.coerceAtLeast(1)
    // completed is true for a group with no tasks, because all() over nothing is true. The ETA
    // uses integer division: 30,000,000 bytes left at 2,000,000 B/s gives 15 s. progressUnknown
    // holds only when some transfer exists and none of them knows its total.
    return DownloadsGroupPresentation(
        completed = tasks.all { it.status == DownloadStatus.Success },
        speedBytesPerSec = speed,
        etaSeconds = if (speed > 0 && running.all { it.bytesTotal != null }) remaining / speed else null,
        action = when {
            // Failure wins over activity, so a group with one failed task and one running task
            // shows Retry.
            tasks.any { it.status == DownloadStatus.Failed } -> DownloadsGroupAction.Retry
            tasks.any { it.status in WORKING } -> DownloadsGroupAction.Pause
            tasks.any { it.status == DownloadStatus.Paused } -> DownloadsGroupAction.Resume
            else -> DownloadsGroupAction.Expand
        },
        progressUnknown = running.isNotEmpty() && running.all { it.bytesTotal == null },
        progressFraction = fraction.toFloat(),
    )
}

/** The line under a group's title: its file count and size when done, else its progress. */
internal fun headerSupportingText(presentation: DownloadsGroupPresentation, context: Context, group: DownloadGroup): String {
    // Both the plural form and the number shown come from the task count.
    val files = context.resources.getQuantityString(R.plurals.downloads_group_task_count, group.tasks.size, group.tasks.size)
    // A completed group shows its file count and size, with unknown task totals summed as 0.
    // Otherwise it shows a rounded percent: 0.416 becomes 42.
    return if (presentation.completed) {
        "$files · ${Formatter.formatShortFileSize(context, group.tasks.sumOf { it.bytesTotal ?: 0L })}"
    } else {
        context.getString(R.string.downloads_group_progress, (presentation.progressFraction * 100).roundToInt())
    }
}

/** The status under a group: when it was added, its speed and time left, and its failures in [errorColor]. */
internal fun footerStatusText(
    presentation: DownloadsGroupPresentation,
    context: Context,
    group: DownloadGroup,
    estimate: DownloadTransferEstimate,
    errorColor: Color,
): AnnotatedString = buildAnnotatedString {
    // A completed group shows only when it was added and returns early.
    if (presentation.completed) {
        append(context.getString(R.string.downloads_group_added, DateUtils.formatDateTime(context, group.createdAt, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME)))
        return@buildAnnotatedString
    }
    val failed = group.tasks.count { it.status == DownloadStatus.Failed }
    when {
        // Speed and ETA come from the estimate, not the presentation. If that speed is 0, Paused
        // takes precedence over the waiting label, and a group matching neither shows nothing
        // here. formatElapsedTime takes seconds, so 75 becomes 01:15.
        estimate.speedBytesPerSec > 0 -> {
            append(Formatter.formatShortFileSize(context, estimate.speedBytesPerSec) + "/s")
            estimate.etaSeconds?.let { append(" · " + context.getString(R.string.downloads_group_eta, DateUtils.formatElapsedTime(it))) }
        }
        group.tasks.any { it.status == DownloadStatus.Paused } -> append(context.getString(R.string.downloads_status_paused))
        group.tasks.any { it.status in WORKING } -> append(context.getString(R.string.downloads_status_waiting))
    }
    // The separator is added only when something comes before it, so a group whose only status is
    // failures shows just the red count.
    if (failed > 0) {
        if (length > 0) append(" · ")
        withStyle(SpanStyle(color = errorColor)) { append(context.resources.getQuantityString(R.plurals.downloads_group_failed, failed, failed)) }
    }
}

/** How far the screen has moved into multi-select, in the values the group header animates by. */
internal data class DownloadsSelectionMotion(
    val transition: Transition<Boolean>,
    val layoutProgress: Float,
    val selectionAlpha: Float,
    val selectionScale: Float,
    val actionFraction: Float,
    val actionAlpha: Float,
    val actionScale: Float,
    val cardInset: Dp,
    val headerInset: Dp,
)

/**
 * Every selection animation lasts 300 ms. The delay is a fraction of that duration: 0.2 gives 60
 * ms.
 */
internal fun downloadsSelectionLayoutSpec(delayFraction: Float): FiniteAnimationSpec<Float> =
    tween(durationMillis = 300, delayMillis = (300 * delayFraction).roundToInt(), easing = FastOutSlowInEasing)

@Composable
internal fun rememberDownloadsSelectionMotion(selectionMode: Boolean): DownloadsSelectionMotion {
    /**
     * A single Boolean transition drives both values. Layout moves at once, while alpha starts 60
     * ms later, so slots open before they fade in.
     */
    val transition = updateTransition(selectionMode, label = "downloadsSelection")
    val progress by transition.animateFloat({ downloadsSelectionLayoutSpec(0f) }, label = "selectionLayout") { if (it) 1f else 0f }
    val alpha by transition.animateFloat({ downloadsSelectionLayoutSpec(0.2f) }, label = "selectionAlpha") { if (it) 1f else 0f }
    /**
     * The other values are derived. Selection scale runs from 0.6 to 1 as alpha runs from 0 to 1,
     * and the action values mirror them, so action scale runs from 1 to 0.6. Insets shrink from 16
     * dp to 10 dp; at progress 0.5 they are 13 dp.
     */
    return DownloadsSelectionMotion(
        transition = transition,
        layoutProgress = progress,
        selectionAlpha = alpha,
        selectionScale = 0.6f + 0.4f * alpha,
        actionFraction = 1f - progress,
        actionAlpha = 1f - alpha,
        actionScale = 1f - 0.4f * alpha,
        cardInset = lerp(16.dp, 10.dp, progress),
        headerInset = lerp(16.dp, 10.dp, progress),
    )
}

/** A slot that grows from nothing to its content's width with [progress], fading and scaling in. */
@Composable
internal fun DownloadsGroupSelectionSlot(
    progress: Float,
    alphaProgress: Float,
    scaleProgress: Float,
    enabled: Boolean,
    content: @Composable () -> Unit,
) {
    // At zero progress the slot is not composed at all, so it takes no width and its content is
    // gone.
    if (progress <= 0f) return
    Box(
        Modifier
            .clipToBounds()
            .layout { measurable, constraints ->
                val placeable = measurable.measure(constraints.copy(minWidth = 0))
                // The content measures with minWidth 0 at its own width and is placed whole. The
                // slot reports that width times progress and clipToBounds cuts off the rest: 48 px
                // of content at 0.5 reports 24 px.
                layout((placeable.width * progress).roundToInt(), placeable.height) { placeable.place(0, 0) }
            }
            .graphicsLayer {
                // These are graphics-layer changes, so they affect only drawing, not the width the
                // slot takes in layout.
                alpha = alphaProgress
                scaleX = scaleProgress
                scaleY = scaleProgress
            }
            .then(if (enabled) Modifier else Modifier.clearAndSetSemantics { }),
    ) { content() }
}

/**
 * Shows an indeterminate wavy ring when no running transfer knows its size; otherwise the ring is
 * filled to the group's fraction.
 */
@Composable
internal fun DownloadsGroupProgressIndicator(
    presentation: DownloadsGroupPresentation,
    indicatorColor: Color,
    trackColor: Color,
    modifier: Modifier,
) {
    if (presentation.progressUnknown) {
        CircularWavyProgressIndicator(modifier = modifier, color = indicatorColor, trackColor = trackColor)
    } else {
        CircularWavyProgressIndicator(progress = { presentation.progressFraction }, modifier = modifier, color = indicatorColor, trackColor = trackColor)
    }
}

/** How the task actions overlay is drawn: as glass where that is on and works, outlined in glass debug. */
data class DownloadsGlassStyle(val glass: Boolean, val debug: Boolean) {
    /**
     * Glass draws the container at 0.82 alpha over surfaceContainerHigh; otherwise it is opaque.
     * The getter is composable because it reads MaterialTheme.
     */
    val containerColor: Color
        @Composable get() = MaterialTheme.colorScheme.surfaceContainerHigh.copy(alpha = if (glass) 0.82f else 1f)
}

/** The groups as they were at the last check, for telling when a batch completes. */
internal class PreviousGroups(var value: List<DownloadGroup>)
