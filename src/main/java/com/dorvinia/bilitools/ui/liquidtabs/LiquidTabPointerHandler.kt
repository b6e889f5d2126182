/*
 * Turns pointer gestures on the tab row into tab selection and animation updates. A press maps its
 * x position to a tab index and starts the press effects. Drags move the damped drag value in tab
 * widths and the offset in pixels. Release or cancel settles the drag on an index and springs the
 * offset back to zero, and only release reports the chosen index.
 */
package com.dorvinia.bilitools.ui.liquidtabs

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

internal class LiquidTabPointerHandler(
    private val pullAnimation: LiquidPullAnimation,
    private val tabWidth: Float,
    private val tabsCount: Int,
    private val isLtr: Boolean,
    private val animationScope: CoroutineScope,
    private val dampedDragAnimation: DampedDragAnimation,
    private val interactiveHighlight: InteractiveHighlight,
    private val offsetAnimation: Animatable<Float, AnimationVector1D>,
    private val currentOnTabSelected: State<(Int) -> Unit>,
    private val currentSelectedTabIndex: State<() -> Int>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Shared between onPress and onRelease, this holds the tab under the last press so a
        // release without a target value selects it.
        var pressedIndex = 0

        detectLiquidTabGestures(
            pointerInputScope = this,
            onPress = { pressPosition ->
                pressedIndex = liquidTabIndexAt(
                    positionX = pressPosition.x,
                    tabWidth = tabWidth,
                    dragPadding = 4.dp.toPx(),
                    tabsCount = tabsCount,
                    isLtr = isLtr
                )
                animationScope.launch(start = CoroutineStart.UNDISPATCHED) {
                    // Stops a spring-back left over from an earlier release before new drags move
                    // the offset.
                    offsetAnimation.stop()
                }
                dampedDragAnimation.pressAt(pressedIndex)
                interactiveHighlight.press()
                pullAnimation.press()
            },
            onDrag = { delta ->
                dampedDragAnimation.dragBy(delta / tabWidth * if (isLtr) 1f else -1f)
                animationScope.launch(start = CoroutineStart.UNDISPATCHED) {
                    // The drag value above is the delta in tab widths, negated for right-to-left,
                    // but the offset takes raw pixels.
                    offsetAnimation.snapTo(offsetAnimation.value + delta)
                }
            },
            onDragWithFriction = pullAnimation::pullTo,
            onRelease = { shouldUseTargetValue ->
                val selectedIndex = if (shouldUseTargetValue) {
                    // Rounds the drag target to the nearest tab and clamps it, e.g. 2.6 becomes 3,
                    // and 4.4 with 3 tabs becomes 2.
                    Math.round(dampedDragAnimation.targetValue)
                        .coerceAtLeast(0)
                        .coerceAtMost(tabsCount - 1)
                } else {
                    // Without a target value, the release selects the tab that was pressed.
                    pressedIndex
                }

                dampedDragAnimation.finishGesture(selectedIndex)
                interactiveHighlight.release()
                pullAnimation.release()
                animationScope.launch(start = CoroutineStart.UNDISPATCHED) {
                    // Springs the offset back to zero with damping ratio 1 and stiffness 300, and
                    // the callback then reports selectedIndex.
                    offsetAnimation.animateTo(0f, spring(1f, 300f, 0.5f))
                }
                currentOnTabSelected.value(selectedIndex)
            },
            onCancel = {
                dampedDragAnimation.finishGesture(
                    currentSelectedTabIndex.value()
                )
                interactiveHighlight.release()
                pullAnimation.release()
                animationScope.launch(start = CoroutineStart.UNDISPATCHED) {
                    // A cancel settles on the index already selected in state and, unlike a
                    // release, never calls currentOnTabSelected.
                    offsetAnimation.animateTo(0f, spring(1f, 300f, 0.5f))
                }
            }
        )
    }
}
