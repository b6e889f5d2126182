/*
 * Builds a controller around a mascot state and draws it as a 64 dp icon that reacts to taps,
 * drags and long presses. rememberAboutMascotController creates the mascot state, turns it upside
 * down when EggCalendar.isAprilFools is true for the current time, and wraps it with a coroutine
 * scope, haptics, copy and pixel drag limits. AboutMascotIcon spins a white cookie shape behind
 * the mascot and sends both accessibility clicks and raw touches to the controller. For each
 * gesture, detectMascotGestures calls exactly one of onTap, onDragStart plus onDrag, or
 * onLongPress. Only the drag and long-press paths go on to report later drags and a final
 * onRelease.
 */
package com.dorvinia.bilitools.ui.settings

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialShapes
import androidx.compose.material3.toShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.dorvinia.bilitools.data.MascotEggCopy
import com.dorvinia.bilitools.ui.eggs.BiliTvMascot
import com.dorvinia.bilitools.ui.eggs.EggCalendar
import com.dorvinia.bilitools.ui.eggs.MascotIdleEffect
import com.dorvinia.bilitools.ui.eggs.rememberBiliTvMascotState
import com.dorvinia.bilitools.ui.haptics.AppHaptics
import java.time.LocalDateTime

/**
 * The two drag limits are turned into pixels with the current density and passed to the
 * controller.
 */
private val MascotSize = 34.dp
private val MaxDragDistance = 140.dp
private val MaxDragUpDistance = 36.dp

@Composable
internal fun rememberAboutMascotController(
    copy: MascotEggCopy?,
    haptics: AppHaptics,
): AboutMascotController {
    // The scope belongs to this composition, so any coroutine the controller launches in it is
    // cancelled when the composable leaves.
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    val maxDragDistancePx = with(density) { MaxDragDistance.toPx() }
    val maxDragUpDistancePx = with(density) { MaxDragUpDistance.toPx() }
    val mascot = rememberBiliTvMascotState()
    // Keyed on the mascot, so the date is checked once per mascot state and not checked again
    // while it stays composed.
    LaunchedEffect(mascot) {
        mascot.upsideDown = EggCalendar.isAprilFools(LocalDateTime.now())
    }

    // A change in copy, haptics or density builds a new controller. The scope is not a key because
    // rememberCoroutineScope returns the same scope across recompositions.
    return remember(mascot, copy, haptics, maxDragDistancePx, maxDragUpDistancePx) {
        AboutMascotController(
            mascot = mascot,
            scope = scope,
            copy = copy,
            haptics = haptics,
            maxDragPx = maxDragDistancePx,
            maxDragUpPx = maxDragUpDistancePx,
        )
    }
}

@Composable
internal fun AboutMascotIcon(
    controller: AboutMascotController,
    contentDescription: String,
    modifier: Modifier = Modifier,
) {
    val transition = rememberInfiniteTransition(label = "aboutIconBackground")
    // One full turn per 24 000 ms with linear easing is a steady 15 degrees per second.
    val backgroundRotation by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(24_000, easing = LinearEasing), RepeatMode.Restart),
        label = "aboutIconBackgroundRotation",
    )
    MascotIdleEffect(controller.mascot)

    Box(
        modifier = modifier
            .size(64.dp)
            .semantics(mergeDescendants = false) {
                this.contentDescription = contentDescription
                role = Role.Button
                // Accessibility clicks take the same path as a touch tap, and returning true
                // reports the action as handled.
                onClick {
                    controller.onTap()
                    true
                }
            }
            .pointerInput(controller) {
                detectMascotGestures(controller)
            },
        contentAlignment = Alignment.Center,
    ) {
        // Only this background layer rotates. The mascot, drawn after it and on top, stays
        // upright.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer { rotationZ = backgroundRotation }
                .background(Color.White, MaterialShapes.Cookie9Sided.toShape()),
        )
        BiliTvMascot(
            controller.mascot,
            modifier = Modifier.size(MascotSize),
        )
    }
}

private suspend fun PointerInputScope.detectMascotGestures(controller: AboutMascotController) {
    val touchSlop = viewConfiguration.touchSlop
    val longPressTimeout = viewConfiguration.longPressTimeoutMillis
    // Every gesture starts fresh, so drag totals and flags never carry over from the previous
    // touch.
    awaitEachGesture {
        val down = awaitFirstDown()
        val pointerId = down.id
        val velocityTracker = VelocityTracker().apply {
            addPosition(down.uptimeMillis, down.position)
        }
        // Movement from the down point is added up and compared with the slop, both here and after
        // a long press.
        var totalDrag = Offset.Zero
        var startedDragging = false
        var startedLongPress = false

        // false: released or lost before the timeout, true: moved past the touch slop, null: long press
        val firstOutcome = withTimeoutOrNull(longPressTimeout) {
            while (true) {
                val event = awaitPointerEvent()
                // If the tracked pointer disappears from the event, the gesture counts as a tap.
                val change = event.changes.firstOrNull { it.id == pointerId } ?: return@withTimeoutOrNull false
                velocityTracker.addPosition(change.uptimeMillis, change.position)
                if (change.changedToUp()) {
                    change.consume()
                    return@withTimeoutOrNull false
                }
                totalDrag += change.positionChange()
                // For example, with an 8 px slop, moves of (5,0) then (5,1) add up to about 10.05
                // px, which is a drag.
                if (totalDrag.getDistance() > touchSlop) {
                    change.consume()
                    return@withTimeoutOrNull true
                }
            }
            // The loop only ends by returning, so this value just gives the block a Boolean type.
            @Suppress("UNREACHABLE_CODE")
            false
        }

        when (firstOutcome) {
            false -> {
                controller.onTap()
                return@awaitEachGesture
            }
            true -> {
                controller.onDragStart()
                // The whole offset built up before the slop is sent as the first delta, so that
                // early movement is not lost.
                controller.onDrag(totalDrag, velocityTracker.calculateVelocity())
                startedDragging = true
            }
            else -> {
                controller.onLongPress()
                startedLongPress = true
            }
        }
        // Resets the total so that after a long press, the slop is measured again from where the
        // finger rested.
        totalDrag = Offset.Zero

        while (true) {
            val event = awaitPointerEvent()
            val change = event.changes.firstOrNull { it.id == pointerId } ?: break
            velocityTracker.addPosition(change.uptimeMillis, change.position)
            if (change.changedToUp()) {
                change.consume()
                break
            }

            val delta = change.positionChange()
            // After a long press, a drag starts only when the slop is crossed again, so one
            // gesture can report both onLongPress and onDragStart.
            if (!startedDragging) {
                totalDrag += delta
                if (totalDrag.getDistance() > touchSlop) {
                    startedDragging = true
                    controller.onDragStart()
                    controller.onDrag(totalDrag, velocityTracker.calculateVelocity())
                }
            } else {
                controller.onDrag(delta, velocityTracker.calculateVelocity())
            }
            // Movement below the slop is not consumed, so other handlers can still see it.
            if (startedDragging) {
                change.consume()
            }
        }
        // Runs after a drag or long press, whether the finger lifted or the pointer was lost. Taps
        // returned earlier and never reach this call.
        controller.onRelease(velocityTracker.calculateVelocity(), startedDragging, startedLongPress)
    }
}
