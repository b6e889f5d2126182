/*
 * Draws the header of one download group: cover, title, a one-line summary, and either an expand
 * arrow (finished groups) or a circular progress action with a footer row holding status text and
 * a task-count toggle (unfinished groups). Every size and fade that depends on selection mode is
 * read from selectionMotion, so entering selection slides a checkbox in at the start while the
 * trailing actions shrink away, instead of jumping. The title is measured for both layouts ahead
 * of time and its height is animated between them. While selectionMode is true, only the checkbox
 * reacts to taps. DownloadsGroupProgressAction draws either a tinted retry button or a progress
 * ring with an icon, and exposes the action, summary and progress range to accessibility services.
 */
package com.dorvinia.bilitools.ui.downloads

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.WavyProgressIndicatorDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.lerp
import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import coil3.request.crossfade
import com.dorvinia.bilitools.R
import com.dorvinia.bilitools.data.model.DownloadGroup
import com.dorvinia.bilitools.ui.haptics.rememberAppHaptics
import com.dorvinia.bilitools.ui.theme.AppAccents
import kotlin.math.max
import kotlin.math.min

/**
 * Alpha applied to the theme's error colour for the retry button's container, so the fill is a
 * faint tint while the icon keeps the full error colour.
 */
const val RetryContainerAlpha = 0.14f

/**
 * Takes expansion and selection as plain inputs and reports taps only through the three callbacks,
 * so the caller owns all state. onToggleSelection and onToggleExpanded receive no argument, so the
 * caller flips its own value.
 */
@Composable
internal fun DownloadsGroupHeader(
    group: DownloadGroup,
    presentation: DownloadsGroupPresentation,
    selectionMode: Boolean,
    selectionMotion: DownloadsSelectionMotion,
    selected: Boolean,
    expanded: Boolean,
    allMissing: Boolean,
    headlineColor: Color,
    supportingColor: Color,
    coverPlaceholderColor: Color,
    onToggleSelection: () -> Unit,
    onToggleExpanded: () -> Unit,
    onAction: () -> Unit,
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    val titleStyle = MaterialTheme.typography.titleMedium
    // The cache holds two layouts, which matches the two measurements (normal and selection width)
    // made on each pass below.
    val titleMeasurer = rememberTextMeasurer(cacheSize = 2)
    val haptics = rememberAppHaptics()
    // A null, empty or whitespace-only URL gives a null request, so the cover box shows only
    // coverPlaceholderColor. Keying on the URL rebuilds the request only when the cover changes.
    val coverRequest = remember(group.coverUrl, context) {
        group.coverUrl
            ?.trim()
            ?.takeIf(String::isNotBlank)
            ?.let { coverUrl ->
                ImageRequest.Builder(context)
                    .data(coverUrl)
                    .crossfade(true)
                    .build()
            }
    }
    // 0 degrees points the arrow down and 180 points it up. The expand button and the task-count
    // toggle share this one value, so both arrows turn together.
    val expandArrowRotation by animateFloatAsState(
        targetValue = if (expanded) 180f else 0f,
        animationSpec = MaterialTheme.motionScheme.fastSpatialSpec(),
        label = "downloadsGroupArrow",
    )
    // Finished groups toggle between viewing files and collapsing, while unfinished ones toggle
    // their task list. The same phrase labels the arrow button, the Expand progress action and the
    // task-count toggle.
    val completedActionDescription = stringResource(
        when {
            presentation.completed && expanded -> R.string.downloads_group_collapse
            presentation.completed -> R.string.downloads_group_view_files
            expanded -> R.string.downloads_group_collapse_tasks
            else -> R.string.downloads_group_view_tasks
        },
    )
    // Also passed to the progress action as its stateDescription, so screen readers hear the same
    // summary that is shown on screen.
    val metaText = headerSupportingText(presentation, context, group)
    val trailingMetaText = footerStatusText(
        presentation,
        context,
        group,
        rememberDownloadTransferEstimate(
            tasks = group.tasks,
            speedBytesPerSec = presentation.speedBytesPerSec,
            etaSeconds = presentation.etaSeconds,
        ),
        MaterialTheme.colorScheme.error,
    )
    val checkboxSize = 40.dp
    val checkboxSpacing = 6.dp
    val splitLayoutProgress = selectionMotion.layoutProgress
    // Moves the footer rows right by the checkbox slot's width as it opens, keeping them under the
    // cover. At progress 0.5 that is (40 + 6) × 0.5 = 23dp.
    val expandedContentStartPadding = (checkboxSize + checkboxSpacing) * splitLayoutProgress

    BoxWithConstraints(
        modifier = Modifier.fillMaxWidth(),
    ) {
        // Zero when the card inset is 16dp. A smaller inset makes the card wider by twice the
        // difference, which is why every width below subtracts this value twice.
        val cardInsetCompensation = 16.dp - selectionMotion.cardInset
        // Example: maxWidth 320dp at an inset of 16dp leaves 288dp, below 300, so it is compact
        // with a 72dp cover. At 340dp, 308dp is left, so the layout is not compact.
        val compact = maxWidth - (cardInsetCompensation * 2) - 32.dp < 300.dp
        val coverSize = if (compact) 72.dp else 80.dp
        val coverSpacing = if (compact) 12.dp else 16.dp
        // A finished group's arrow button is 32dp. The progress action is 56dp, which is the size
        // its own code sets.
        val actionSlotSize = if (presentation.completed) 32.dp else 56.dp
        // Width left for the title in the normal layout. Example: 400dp wide, inset 16dp, not
        // compact, unfinished: 400 − 0 − 32 − 80 − 16 − 8 − 56 = 208dp.
        val availableTitleWidth = maxWidth - (cardInsetCompensation * 2) - 32.dp - coverSize - coverSpacing - 8.dp - actionSlotSize
        // Width of the title in the selection layout, where the cover is 72dp, the checkbox slot
        // is open and there is no action slot. It uses the card inset at its current value.
        // Example: 400dp, inset 16dp, not compact: 400 + 12 − 24 − 40 − 6 − 72 − 16 = 254dp.
        val selectionTitleWidth = maxWidth + ((selectionMotion.cardInset - 10.dp) * 2) - 24.dp - checkboxSize - checkboxSpacing - 72.dp - coverSpacing

        // Title height in dp when laid out at the width of the normal or the selection layout.
        fun measureTitleHeight(selectionLayout: Boolean): Float {
            val width = if (selectionLayout) selectionTitleWidth else availableTitleWidth
            // maxLines repeats the Text's own rule below: unlimited only when expanded outside
            // selection, otherwise two lines. This keeps the measured height matching what is
            // drawn.
            val result = titleMeasurer.measure(
                text = group.title,
                style = titleStyle,
                overflow = TextOverflow.Ellipsis,
                maxLines = if (expanded && !selectionLayout) Int.MAX_VALUE else 2,
                constraints = Constraints(maxWidth = with(density) { width.roundToPx() }.coerceAtLeast(0)),
            )
            // Returns dp as a plain Float so the transition can animate it. The height modifier
            // turns it back into dp.
            return with(density) { result.size.height.toDp().value }
        }

        // Both heights are measured on every pass, so each end of the selection transition is
        // already known when the mode flips.
        val titleDefaultHeight = measureTitleHeight(selectionLayout = false)
        val titleSelectionHeight = measureTitleHeight(selectionLayout = true)
        val selectionTransition = selectionMotion.transition
        // Tied to the shared selection transition, so the title height moves in step with the
        // checkbox and action slots.
        val titleHeight by selectionTransition.animateFloat(
            transitionSpec = {
                downloadsSelectionLayoutSpec(0.1f)
            },
            label = "groupTitleHeight-${group.id}",
        ) { state ->
            if (state) titleSelectionHeight else titleDefaultHeight
        }
        val titleTargetHeight = if (selectionMode) titleSelectionHeight else titleDefaultHeight
        // Keyed on the target only, so the range keeps the height the animation started from.
        val titleHeightRange = remember(titleTargetHeight) {
            // Example: default height 48 and selection height 24. Turning selection on while the
            // title is at 48 gives the range 24..48. Clamping to this range stops any overshoot
            // from the spec, or a remeasure during the animation, from sizing the title past
            // either end.
            min(titleHeight, titleTargetHeight)..max(titleHeight, titleTargetHeight)
        }
        val completedBottomPadding = if (presentation.completed) 16.dp else 4.dp
        // Bottom padding is 16dp for finished groups and 4dp otherwise. When expanded, it starts
        // at 6dp with no selection and moves to that value as selection opens. For a finished
        // group at progress 0.5: 6 + (16 − 6) × 0.5 = 11dp.
        val expandedBottomPadding = if (expanded) {
            lerp(6.dp, completedBottomPadding, splitLayoutProgress)
        } else {
            completedBottomPadding
        }

        Column(
            modifier = Modifier
                .padding(horizontal = selectionMotion.headerInset)
                .padding(top = 16.dp, bottom = expandedBottomPadding),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // The slot's width, alpha and scale all come from selectionMotion. It accepts
                // input only in selection mode.
                DownloadsGroupSelectionSlot(
                    progress = selectionMotion.layoutProgress,
                    alphaProgress = selectionMotion.selectionAlpha,
                    scaleProgress = selectionMotion.selectionScale,
                    enabled = selectionMode,
                ) {
                    Checkbox(
                        checked = selected,
                        onCheckedChange = { checked ->
                            if (selectionMode) {
                                haptics.toggle(checked)
                                onToggleSelection()
                            }
                        },
                        colors = AppAccents.checkboxColors(),
                        modifier = Modifier
                            .padding(end = checkboxSpacing)
                            .size(checkboxSize),
                    )
                }
                // Moves from the normal cover size to 72×50dp as selection opens. A non-compact
                // cover shrinks from 80×56, while a compact one is already 72×50 and keeps its
                // size.
                AsyncImage(
                    model = coverRequest,
                    contentDescription = stringResource(R.string.downloads_group_cover_desc),
                    modifier = Modifier
                        .size(
                            width = androidx.compose.ui.unit.lerp(coverSize, 72.dp, splitLayoutProgress),
                            height = androidx.compose.ui.unit.lerp(if (compact) 50.dp else 56.dp, 50.dp, splitLayoutProgress),
                        )
                        .clip(MaterialTheme.shapes.medium)
                        .background(coverPlaceholderColor),
                    contentScale = ContentScale.Crop,
                )
                // The 8dp end gap scales with actionFraction, so it closes as the trailing action
                // slot collapses.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .padding(
                            start = coverSpacing,
                            end = 8.dp * selectionMotion.actionFraction,
                        ),
                ) {
                    // The text is laid out at its natural height, aligned to the top, then clipped
                    // to the animated height. Lines are therefore revealed or cut off instead of
                    // squeezed. Titles of groups whose files are all missing are faded and struck
                    // through.
                    Text(
                        text = group.title,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(titleHeight.coerceIn(titleHeightRange).dp)
                            .clipToBounds()
                            .wrapContentHeight(Alignment.Top, unbounded = true)
                            .alpha(if (allMissing) 0.6f else 1f),
                        style = titleStyle,
                        color = headlineColor,
                        textDecoration = if (allMissing) TextDecoration.LineThrough else TextDecoration.None,
                        maxLines = if (expanded && !selectionMode) Int.MAX_VALUE else 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        text = metaText,
                        modifier = Modifier.padding(top = 6.dp),
                        style = MaterialTheme.typography.bodySmall,
                        color = supportingColor,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // The reverse of the checkbox slot: it shrinks and fades as selection opens, and
                // accepts input only outside selection mode.
                DownloadsGroupSelectionSlot(
                    progress = selectionMotion.actionFraction,
                    alphaProgress = selectionMotion.actionAlpha,
                    scaleProgress = selectionMotion.actionScale,
                    enabled = !selectionMode,
                ) {
                    if (presentation.completed) {
                        // Finished groups have no progress to show, so this slot only toggles
                        // expansion.
                        DownloadsGroupExpandButton(
                            label = completedActionDescription,
                            rotation = expandArrowRotation,
                            tint = supportingColor,
                            modifier = Modifier.size(32.dp),
                            onClick = {
                                if (!selectionMode) {
                                    haptics.tap()
                                    onToggleExpanded()
                                }
                            },
                        )
                    } else {
                        // For unfinished groups, a tap is passed to onAction. Which action applies
                        // comes from presentation.action.
                        DownloadsGroupProgressAction(
                            presentation = presentation,
                            expandAction = completedActionDescription,
                            completionDescription = metaText,
                            onClick = {
                                if (!selectionMode) {
                                    haptics.tap()
                                    onAction()
                                }
                            },
                        )
                    }
                }
            }
            // A finished group shows its footer line only when there is text. An unfinished group
            // always shows the status row with its toggle.
            if (presentation.completed) {
                if (trailingMetaText.isNotEmpty()) {
                    Text(
                        text = trailingMetaText,
                        modifier = Modifier.padding(start = expandedContentStartPadding, top = 8.dp),
                        style = MaterialTheme.typography.bodySmall,
                        color = supportingColor,
                    )
                }
            } else {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = expandedContentStartPadding, top = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // Taking the leftover width pushes the task-count toggle to the end of the
                    // row.
                    Text(
                        text = trailingMetaText,
                        modifier = Modifier
                            .weight(1f)
                            .padding(vertical = 8.dp),
                        style = MaterialTheme.typography.bodySmall,
                        color = supportingColor,
                    )
                    // Uses the same motion values as the trailing action slot, so the toggle
                    // disappears together with it in selection mode.
                    DownloadsGroupSelectionSlot(
                        progress = selectionMotion.actionFraction,
                        alphaProgress = selectionMotion.actionAlpha,
                        scaleProgress = selectionMotion.actionScale,
                        enabled = !selectionMode,
                    ) {
                        // The content description overrides the visible count text, so screen
                        // readers announce the expand or collapse phrase.
                        TextButton(
                            onClick = {
                                if (!selectionMode) {
                                    haptics.tap()
                                    onToggleExpanded()
                                }
                            },
                            contentPadding = PaddingValues(start = 8.dp, end = 0.dp),
                            modifier = Modifier
                                .padding(start = 8.dp)
                                .semantics { contentDescription = completedActionDescription },
                        ) {
                            // The task count is passed twice: once to choose the plural form and
                            // once as its format argument.
                            Text(
                                text = pluralStringResource(
                                    R.plurals.downloads_group_task_count,
                                    group.tasks.size,
                                    group.tasks.size,
                                ),
                                style = MaterialTheme.typography.labelMedium,
                                maxLines = 1,
                            )
                            // Has no description of its own because the button's semantics already
                            // describe it. It rotates with the shared arrow value.
                            Icon(
                                painter = painterResource(R.drawable.ic_expand_more_24),
                                contentDescription = null,
                                modifier = Modifier
                                    .padding(start = 2.dp)
                                    .size(18.dp)
                                    .graphicsLayer { rotationZ = expandArrowRotation },
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * An icon button whose arrow is rotated by the caller. The label is read as the icon's content
 * description.
 */
@Composable
private fun DownloadsGroupExpandButton(
    label: String,
    rotation: Float,
    tint: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    IconButton(
        onClick = onClick,
        modifier = modifier,
    ) {
        Icon(
            painter = painterResource(R.drawable.ic_expand_more_24),
            contentDescription = label,
            modifier = Modifier
                .size(24.dp)
                .graphicsLayer { rotationZ = rotation },
            tint = tint,
        )
    }
}

/**
 * The 56dp trailing action for unfinished groups. Every branch attaches the same semantics, so
 * accessibility output does not depend on which visual is drawn.
 */
@Composable
private fun DownloadsGroupProgressAction(
    presentation: DownloadsGroupPresentation,
    expandAction: String,
    completionDescription: String,
    onClick: () -> Unit,
) {
    // The spoken label follows the action. Expand reuses the caller's expand or collapse phrase.
    val accessibilityLabel = when (presentation.action) {
        DownloadsGroupAction.Pause -> stringResource(R.string.downloads_group_pause)
        DownloadsGroupAction.Resume -> stringResource(R.string.downloads_group_resume)
        DownloadsGroupAction.Retry -> stringResource(R.string.downloads_group_retry)
        DownloadsGroupAction.Expand -> expandAction
    }
    // Progress is reported as indeterminate when progressUnknown is set. Otherwise,
    // progressFraction is reported in the range 0 to 1. Example: 0.4 is reported as 40%.
    val semanticsModifier = Modifier.semantics {
        contentDescription = accessibilityLabel
        stateDescription = completionDescription
        progressBarRangeInfo = if (presentation.progressUnknown) {
            ProgressBarRangeInfo.Indeterminate
        } else {
            ProgressBarRangeInfo(presentation.progressFraction, 0f..1f)
        }
    }

    // Retry draws no progress ring. It shows a button sized to the ring's container inside a 56dp
    // box, so it takes the same space as the other actions. It returns early, before the
    // press-scale state is set up.
    if (presentation.action == DownloadsGroupAction.Retry) {
        Box(
            modifier = Modifier.size(56.dp),
            contentAlignment = Alignment.Center,
        ) {
            FilledTonalIconButton(
                onClick = onClick,
                modifier = Modifier
                    .size(WavyProgressIndicatorDefaults.CircularContainerSize)
                    .then(semanticsModifier),
                shapes = IconButtonDefaults.shapes(),
                colors = IconButtonDefaults.filledTonalIconButtonColors(
                    containerColor = MaterialTheme.colorScheme.error.copy(alpha = RetryContainerAlpha),
                    contentColor = MaterialTheme.colorScheme.error,
                ),
                content = DownloadsGroupHeaderSingletons.retryIcon,
            )
        }
        return
    }

    // The same interaction source is given to the IconButton below, so its pressed state drives
    // the icon's scale.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    val pressedScale by animateFloatAsState(
        targetValue = if (pressed) 0.9f else 1f,
        animationSpec = MaterialTheme.motionScheme.fastSpatialSpec(),
        label = "downloadsGroupActionScale",
    )
    // Read once and used for both the ring and the button's content colour, so the icon matches
    // the ring.
    val indicatorColor = WavyProgressIndicatorDefaults.indicatorColor

    IconButton(
        onClick = onClick,
        modifier = Modifier
            .size(56.dp)
            .then(semanticsModifier),
        interactionSource = interactionSource,
        shape = CircleShape,
        colors = IconButtonDefaults.iconButtonColors(
            contentColor = indicatorColor,
        ),
    ) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            // The indicator's own semantics are cleared, leaving the button as the only node that
            // reports progress.
            DownloadsGroupProgressIndicator(
                presentation = presentation,
                indicatorColor = indicatorColor,
                trackColor = WavyProgressIndicatorDefaults.trackColor,
                modifier = Modifier.clearAndSetSemantics { },
            )
            // Pause shows the pause icon, Resume shows play, and Expand shows the arrow.
            Icon(
                painter = painterResource(
                    when (presentation.action) {
                        DownloadsGroupAction.Pause -> R.drawable.ic_pause_24
                        DownloadsGroupAction.Resume,
                        DownloadsGroupAction.Retry -> R.drawable.ic_play_arrow_24
                        DownloadsGroupAction.Expand -> R.drawable.ic_expand_more_24
                    },
                ),
                contentDescription = null,
                modifier = Modifier
                    .size(24.dp)
                    .graphicsLayer {
                        // Scaling inside graphicsLayer shrinks only the drawn icon to 0.9 while
                        // pressed, without changing layout.
                        scaleX = pressedScale
                        scaleY = pressedScale
                    },
            )
        }
    }
}
