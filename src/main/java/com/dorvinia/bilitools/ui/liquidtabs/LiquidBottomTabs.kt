/*
 * The liquid bottom tabs: a bar whose highlight follows a drag between the tabs and stretches as it
 * is pressed and pulled.
 */
package com.dorvinia.bilitools.ui.liquidtabs

import androidx.annotation.DrawableRes
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal data class LiquidTab(val label: String, @param:DrawableRes val iconRes: Int)

/** The stretch of the bar while it is pressed and pulled past its ends. */
internal class LiquidPullAnimation(private val scope: CoroutineScope) {
    /**
     * Runs from 0 when released to 1 when held; LiquidBottomTabs adds 0.02 times this value to the
     * bar's horizontal scale, so a full press widens the bar by 2 percent.
     */
    val pressed = Animatable(0f)
    /**
     * The pull distance in pixels as set by pullTo. The bar's scaleX grows by its absolute value
     * divided by the bar width, so a 20 px pull on a 400 px bar adds 0.05 in either direction.
     */
    val pull = Animatable(0f)

    /**
     * Each call launches a new animation, and Animatable cancels a running animation when a new
     * one starts, so the latest of press and release wins.
     */
    fun press() {
        scope.launch { pressed.animateTo(1f, spring(0.6f, 600f)) }
    }

    /**
     * Both springs run at once in separate coroutines. The pull spring is softer (stiffness 300
     * against 600), so the stretch settles more slowly than the press.
     */
    fun release() {
        scope.launch { pressed.animateTo(0f, spring(0.6f, 600f)) }
        scope.launch { pull.animateTo(0f, spring(0.5f, 300f)) }
    }

    /**
     * Snapping skips any animation, so the stretch tracks the finger exactly; it also stops a
     * release spring that is still running on pull.
     */
    fun pullTo(x: Float) {
        scope.launch { pull.snapTo(x) }
    }
}

/** The indicator's position in tabs: it follows a drag with damping and settles on a tab. */
internal class DampedDragAnimation(private val scope: CoroutineScope, initialIndex: Int) {
    /**
     * The indicator's animated position in tab units, kept as a float so it can sit between tabs:
     * 1.5 is halfway between the second and third tab.
     */
    val value = Animatable(initialIndex.toFloat())
    /**
     * Where value is heading. It is Compose state, so composition that reads it updates when it
     * changes, and only the methods below can set it.
     */
    var targetValue by mutableStateOf(initialIndex.toFloat())
        private set

    /**
     * Only moves the target and starts no animation, so the indicator stays put until dragBy or
     * finishGesture animates it.
     */
    fun pressAt(index: Int) {
        targetValue = index.toFloat()
    }

    /**
     * tabs is a delta in tab widths, added to the target without clamping, so the target can pass
     * either end; LiquidBottomTabs clamps value when it draws. Each move launches a stiff,
     * well-damped spring that replaces the one before, which makes the indicator trail the finger.
     */
    fun dragBy(tabs: Float) {
        targetValue += tabs
        scope.launch { value.animateTo(targetValue, spring(0.8f, 900f)) }
    }

    /**
     * Settles on a whole tab with a softer spring than the drag's, without waiting for it to
     * finish.
     */
    fun finishGesture(index: Int) {
        targetValue = index.toFloat()
        scope.launch { value.animateTo(targetValue, spring(0.7f, 400f)) }
    }

    /**
     * Uses the same spring as finishGesture but suspends until the animation ends or is cancelled,
     * for callers that already run in a coroutine.
     */
    suspend fun animateToValue(index: Int) {
        targetValue = index.toFloat()
        value.animateTo(targetValue, spring(0.7f, 400f))
    }
}

/** Whether the bar is held down, which brightens its indicator. */
internal class InteractiveHighlight {
    /**
     * LiquidBottomTabs reads this to draw the indicator fully opaque while held and at 0.8 alpha
     * otherwise.
     */
    var pressed by mutableStateOf(false)
        private set

    fun press() {
        pressed = true
    }

    fun release() {
        pressed = false
    }
}

/** The tab under [positionX], with [dragPadding] of the bar's ends counted to the end tabs. */
internal fun liquidTabIndexAt(positionX: Float, tabWidth: Float, dragPadding: Float, tabsCount: Int, isLtr: Boolean): Int {
    // For example, with positionX 250, dragPadding 10, tabWidth 80 and 3 tabs, 240 / 80 = 3 is
    // clamped to 2, the last tab. Points inside the left padding give a quotient between -1 and 0,
    // which toInt truncates to 0. In right-to-left layouts the index is mirrored, so 0 becomes 2.
    // tabsCount must be at least 1, because coerceIn throws on an empty range.
    val index = ((positionX - dragPadding) / tabWidth).toInt().coerceIn(0, tabsCount - 1)
    return if (isLtr) index else tabsCount - 1 - index
}

/**
 * A press, then either a release (a tap: [onRelease] false) or a horizontal drag, each move given
 * to [onDrag] and, with friction, to [onDragWithFriction]; a drag's release passes true.
 */
internal suspend fun detectLiquidTabGestures(
    pointerInputScope: PointerInputScope,
    onPress: (Offset) -> Unit,
    onDrag: (Float) -> Unit,
    onDragWithFriction: (Float) -> Unit,
    onRelease: (Boolean) -> Unit,
    onCancel: () -> Unit,
) = with(pointerInputScope) {
    // Each pass handles one gesture from its first down, and a return from the block ends that
    // gesture. Only the first pointer is followed, because changes are matched by down.id.
    awaitEachGesture {
        val down = awaitFirstDown()
        // onPress gets the down position in the bar's local pixels before it is known whether this
        // is a tap or a drag.
        onPress(down.position)
        // Signed sum of horizontal movement since the down, so moving right and back left brings
        // it back toward zero.
        var total = 0f
        var dragging = false
        while (true) {
            // If an event carries no change for the followed pointer, the gesture ends with
            // onCancel and onRelease is not called.
            val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: return@awaitEachGesture onCancel()
            // Passes false for a tap and true once the movement has crossed the touch slop.
            if (change.changedToUp()) return@awaitEachGesture onRelease(dragging)
            val delta = change.positionChange().x
            total += delta
            // Movement below the slop is neither consumed nor reported, so a small wobble during a
            // tap still counts as a tap. Once set, dragging stays true even if total falls back
            // under the slop.
            if (!dragging && abs(total) > viewConfiguration.touchSlop) dragging = true
            if (dragging) {
                // Consuming the change keeps other pointer handlers that check consumption from
                // acting on the same drag.
                change.consume()
                onDrag(delta)
                // onDrag gets this event's delta in pixels, while this call gets the whole
                // distance scaled by PULL_FRICTION: a 100 px drag gives 8.
                onDragWithFriction(total * PULL_FRICTION)
            }
        }
    }
}

private const val PULL_FRICTION = 0.08f

/**
 * The bottom tabs as one liquid bar: a tap or a drag moves its indicator, which stretches as it
 * is pulled, and the tab under it is chosen on release. [glass] draws the bar translucent.
 */
@Composable
internal fun LiquidBottomTabs(
    tabs: List<LiquidTab>,
    selectedIndex: Int,
    onTabSelected: (Int) -> Unit,
    widthFraction: Float,
    glass: Boolean,
    modifier: Modifier = Modifier,
) {
    // BoxWithConstraints supplies maxWidth, so the bar's width is a fraction of the space it is
    // given.
    BoxWithConstraints(modifier.fillMaxWidth().padding(bottom = 12.dp), contentAlignment = Alignment.Center) {
        val density = LocalDensity.current
        val barWidth = maxWidth * widthFraction
        // For example, with maxWidth 400 dp, widthFraction 0.9, density 2.5 and 4 tabs, the bar is
        // 360 dp, which is 900 px, so each tab is 225 px.
        val tabWidthPx = with(density) { barWidth.toPx() } / tabs.size
        val isLtr = LocalLayoutDirection.current == LayoutDirection.Ltr
        // Animations launched by the helper objects run in this scope, so they are cancelled when
        // the bar leaves composition.
        val scope = rememberCoroutineScope()
        val pull = remember { LiquidPullAnimation(scope) }
        // Created once and seeded with the first selectedIndex. Later values of selectedIndex
        // reach it only through currentSelected in the effect below.
        val damped = remember { DampedDragAnimation(scope, selectedIndex) }
        val highlight = remember { InteractiveHighlight() }
        // Shared with the pointer handler; the bar is shifted sideways by 5 percent of its value.
        val offsetAnimation = remember { Animatable(0f) }
        val currentOnSelected = rememberUpdatedState(onTabSelected)
        // Both hold the latest callback and the latest selectedIndex (wrapped in a lambda), so the
        // long-lived effect and handler see current values without being restarted.
        val currentSelected = rememberUpdatedState({ selectedIndex })
        // Restarts when the tab count changes.
        LaunchedEffect(damped, tabs.size) { observeSelectedTab(currentSelected, damped, tabs.size) }
        // The handler captures tab width, tab count and direction as plain values, so it is
        // rebuilt when any of them changes. pointerInput is keyed on it and restarts gesture
        // detection with the new one.
        val handler = remember(tabWidthPx, tabs.size, isLtr) {
            LiquidTabPointerHandler(pull, tabWidthPx, tabs.size, isLtr, scope, damped, highlight, offsetAnimation, currentOnSelected, currentSelected)
        }
        Surface(
            shape = CircleShape,
            color = MaterialTheme.colorScheme.surfaceContainer.copy(alpha = if (glass) 0.75f else 1f),
            shadowElevation = 4.dp,
            modifier = Modifier
                .width(barWidth)
                .height(64.dp)
                .graphicsLayer {
                    // These reads happen inside graphicsLayer, so each animation frame redraws the
                    // layer without recomposing. size.width is floored at 1 to avoid dividing by
                    // zero before the bar is measured. With no pull and a full press, scaleX is
                    // 1.02.
                    translationX = offsetAnimation.value * 0.05f
                    scaleX = 1f + abs(pull.pull.value) / size.width.coerceAtLeast(1f) + 0.02f * pull.pressed.value
                }
                .pointerInput(tabWidthPx, tabs.size, handler),
        ) {
            Box(Modifier.fillMaxSize()) {
                // The value is clamped to the tab range, so a spring overshoot or a drag past an
                // end cannot push the indicator off the bar. In right-to-left layouts it is then
                // mirrored: value 1.4 with 4 tabs becomes 1.6, which at 225 px per tab puts the
                // indicator at 360 px.
                val indicatorX = damped.value.value.coerceIn(0f, (tabs.size - 1).toFloat()).let { if (isLtr) it else tabs.size - 1 - it } * tabWidthPx
                // Drawn before the Row, so the indicator sits behind the icons and labels.
                Surface(
                    shape = CircleShape,
                    color = MaterialTheme.colorScheme.primaryContainer.copy(alpha = if (highlight.pressed) 1f else 0.8f),
                    modifier = Modifier
                        .offset { IntOffset(indicatorX.roundToInt(), 0) }
                        .width(with(density) { tabWidthPx.toDp() })
                        .fillMaxHeight()
                        .padding(4.dp),
                ) {}
                // weight(1f) splits the bar evenly, so each column is tabWidthPx wide and lines up
                // with the indicator.
                Row(Modifier.fillMaxSize()) {
                    tabs.forEachIndexed { index, tab ->
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = androidx.compose.foundation.layout.Arrangement.Center,
                            modifier = Modifier.weight(1f).fillMaxHeight().semantics(mergeDescendants = true) {
                                role = Role.Tab
                                selected = index == selectedIndex
                                onClick { onTabSelected(index); true }
                            },
                        ) {
                            // No description, because the merged label already names the tab.
                            Icon(painterResource(tab.iconRes), contentDescription = null, modifier = Modifier.size(22.dp))
                            Text(tab.label, style = MaterialTheme.typography.labelMedium)
                        }
                    }
                }
            }
        }
    }
}
