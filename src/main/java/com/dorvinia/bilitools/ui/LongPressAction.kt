/*
 * Adds a long-press action that plays haptic feedback and then runs the caller's callback, for
 * both touch and accessibility long-click. Touch presses are sent as press, release and cancel
 * interactions to a private interaction source, which pressFeedback draws from when a feedback
 * shape is given. The callback is read through updated state, so passing a new lambda does not
 * restart the gesture handler. Changing interactionKey or restrictToBounds does restart it.
 */
package com.dorvinia.bilitools.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dorvinia.bilitools.ui.haptics.rememberAppHaptics

@Composable
fun Modifier.longPressAction(
    interactionKey: Any?,
    actionLabel: String?,
    feedbackShape: Shape? = null,
    feedbackOutset: Dp = 0.dp,
    restrictToBounds: Boolean = false,
    onLongPress: () -> Unit,
): Modifier {
    val haptics = rememberAppHaptics()
    val interactionSource = remember { MutableInteractionSource() }
    val currentOnLongPress = rememberUpdatedState(onLongPress)
    // Rebuilt only when interactionKey or haptics change, and both the touch and accessibility
    // paths call this same lambda.
    val longPressAction = remember(interactionKey, haptics) {
        {
            haptics.longPress()
            currentOnLongPress.value()
        }
    }
    // Without a shape, no press feedback is drawn and the receiver modifier is used unchanged.
    val feedbackModifier = if (feedbackShape != null) {
        pressFeedback(
            interactionSource = interactionSource,
            shape = feedbackShape,
            outset = feedbackOutset,
        )
    } else {
        this
    }
    val gestureHandler = remember(restrictToBounds, longPressAction) {
        // For example, with a 100×40px size, a press at x = 100 is rejected because the right and
        // bottom edges are exclusive.
        PointerInputEventHandler {
            // With restrictToBounds, only presses inside the measured size are accepted.
            fun acceptsPress(offset: Offset): Boolean =
                !restrictToBounds ||
                    (offset.x >= 0f && offset.x < size.width && offset.y >= 0f && offset.y < size.height)
            detectTapGestures(
                onPress = { offset ->
                    if (acceptsPress(offset)) {
                        val interaction = PressInteraction.Press(offset)
                        interactionSource.tryEmit(interaction)
                        // Suspends until the pointer lifts (true) or the gesture is cancelled
                        // (false), which picks Release or Cancel so the press shown by the
                        // feedback ends either way.
                        val released = tryAwaitRelease()
                        interactionSource.tryEmit(
                            if (released) {
                                PressInteraction.Release(interaction)
                            } else {
                                PressInteraction.Cancel(interaction)
                            },
                        )
                    }
                },
                onLongPress = { offset ->
                    if (acceptsPress(offset)) {
                        longPressAction()
                    }
                },
            )
        }
    }
    return feedbackModifier
        .pointerInput(interactionKey, restrictToBounds, gestureHandler)
        .semantics(mergeDescendants = true) {
            // Returning true reports the accessibility long-click as handled.
            onLongClick(label = actionLabel) {
                longPressAction()
                true
            }
        }
}
