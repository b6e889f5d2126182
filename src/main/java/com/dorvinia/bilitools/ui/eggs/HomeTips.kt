/*
 * Shows a rotating home-screen tip under an animated mascot. HomeTipController holds the current
 * tip and a serial counter that goes up on every change. HomeTipBanner keys its effects on that
 * serial to set the mascot's look, run a short hop or glance, and restart a 30-second auto-advance
 * timer. Tapping the banner either hands the tip's parse target to the caller or moves to the next
 * tip. The text swaps with a slide-and-fade transition.
 */
package com.dorvinia.bilitools.ui.eggs

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.dorvinia.bilitools.R
import com.dorvinia.bilitools.data.EasterEggCopy
import com.dorvinia.bilitools.data.EggMilestone
import java.time.LocalDateTime
import kotlinx.coroutines.delay

/**
 * The enter animation is delayed by the exit duration, so the old text leaves in 110 ms before the
 * new text takes 260 ms to arrive, about 370 ms in total.
 */
private const val TIP_ENTER_MILLIS = 260
private const val TIP_EXIT_MILLIS = 110

@Composable
internal fun rememberHomeTipController(
    copy: EasterEggCopy,
    takeMilestone: () -> EggMilestone?,
    clock: () -> LocalDateTime = LocalDateTime::now,
): HomeTipController {
    // Keyed only on copy, so takeMilestone runs once per controller and a later clock argument is
    // ignored until copy changes.
    return remember(copy) {
        HomeTipController(
            copy = copy,
            picker = HomeTipPicker(copy),
            clock = clock,
            milestone = takeMilestone(),
        )
    }
}

@Composable
internal fun HomeTipBanner(
    controller: HomeTipController,
    loading: Boolean,
    active: Boolean,
    onParseTarget: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val mascot = rememberBiliTvMascotState()
    val tip = controller.tip
    // Read once and remembered, so a change to the system setting while this stays composed has no
    // effect here.
    val animationsEnabled = remember { systemAnimationsEnabled() }
    // Lets the click handler always call the newest onParseTarget without rebuilding the clickable
    // modifier.
    val currentOnParseTarget by rememberUpdatedState(onParseTarget)

    MascotIdleEffect(
        state = mascot,
        active = active && !loading,
    )

    // Reruns on every serial change. The tip it uses comes from the same composition as that
    // serial, so the mood and the counter always match.
    LaunchedEffect(mascot, controller, controller.serial) {
        mascot.upsideDown = tip.mood == HomeTipMood.Fools
        mascot.eyes = when (tip.mood) {
            HomeTipMood.Celebrate,
            HomeTipMood.Cheers,
            -> MascotEyes.Happy
            HomeTipMood.Sleepy -> MascotEyes.Sleepy
            HomeTipMood.Puzzled -> MascotEyes.Surprised
            HomeTipMood.Normal,
            HomeTipMood.Fools,
            -> MascotEyes.Open
        }
        // Celebrate hops to 1.3 × 0.42 = 0.546. Cheers hops to 0.42 and then 0.7 × 0.42 = 0.294.
        if (animationsEnabled) {
            when (tip.mood) {
                HomeTipMood.Celebrate -> mascot.hop(height = HOP_HEIGHT * 1.3f)
                HomeTipMood.Cheers -> {
                    mascot.hop(height = HOP_HEIGHT)
                    mascot.hop(height = HOP_HEIGHT * 0.7f)
                }
                HomeTipMood.Sleepy,
                HomeTipMood.Normal,
                HomeTipMood.Fools,
                -> if (controller.serial > 0) mascot.hop(height = HOP_HEIGHT)
                // The mascot lands first, then glances left and right by the same 0.22 offset.
                HomeTipMood.Puzzled -> {
                    mascot.land()
                    mascot.glance(Offset(-0.22f, 0f))
                    mascot.glance(Offset(0.22f, 0f))
                }
            }
        }
    }

    // Follows the loading flag. A new value cancels any unfinished turnOn or turnOff.
    LaunchedEffect(mascot, loading) {
        if (loading) {
            mascot.kickAntennas(260f)
            mascot.turnOn()
        } else {
            mascot.turnOff()
        }
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // Keying on serial restarts the countdown whenever the tip changes by tap, milestone or timer.
    // Because of repeatOnLifecycle, time spent below STARTED does not count, and the 30 seconds
    // start again when the screen returns.
    LaunchedEffect(controller, controller.serial, active, lifecycleOwner) {
        if (!active) return@LaunchedEffect
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            delay(30_000L)
            controller.showNext()
        }
    }

    // Gives accessibility services a label that matches what a tap will do for the current tip.
    val actionLabel = stringResource(
        if (tip.parseTarget != null) {
            R.string.home_tip_parse_action
        } else {
            R.string.home_tip_next_action
        },
    )
    val interactionSource = remember { MutableInteractionSource() }
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(
                top = 16.dp,
                bottom = 8.dp,
            )
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                role = Role.Button,
                onClickLabel = actionLabel,
            ) {
                // Reads controller.tip at tap time, not the captured tip. let returns non-null
                // Unit, so showNext runs only when parseTarget is null.
                controller.tip.parseTarget?.let(currentOnParseTarget) ?: controller.showNext()
            },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        BiliTvMascot(
            state = mascot,
            modifier = Modifier.size(MascotSize),
        )
        Spacer(Modifier.height(4.dp))
        // The new text slides in from a sixth of its width to the right, and the old text slides a
        // quarter of that toward the left. With clip set to false, text is not cut off while the
        // size changes.
        AnimatedContent(
            targetState = tip,
            transitionSpec = {
                (
                    slideInHorizontally(
                        animationSpec = tween(
                            durationMillis = TIP_ENTER_MILLIS,
                            delayMillis = TIP_EXIT_MILLIS,
                        ),
                    ) { it / 6 } +
                        fadeIn(
                            animationSpec = tween(
                                durationMillis = TIP_ENTER_MILLIS,
                                delayMillis = TIP_EXIT_MILLIS,
                            ),
                        )
                    ) togetherWith (
                    slideOutHorizontally(
                        animationSpec = tween(
                            durationMillis = TIP_EXIT_MILLIS,
                        ),
                    ) { -it / 8 } +
                        fadeOut(
                            animationSpec = tween(
                                durationMillis = TIP_EXIT_MILLIS,
                            ),
                        )
                    ) using SizeTransform(clip = false)
            },
            contentAlignment = Alignment.TopCenter,
            label = "homeTipText",
            content = HomeTipsSingletons.tipText,
        )
    }
}

/**
 * The mascot is drawn at this fixed square size.
 */
private val MascotSize = 36.dp
internal val TextMaxWidth = 300.dp
/**
 * Base hop height that the mood-specific hops above scale up or down.
 */
private const val HOP_HEIGHT = 0.42f
