/*
 * Draws an animated TV-shaped mascot on a Compose Canvas from the animated values held in a
 * BiliTvMascotState, and starts that state's idle and screen loops. BiliTvMascot maps a 624-unit
 * design space onto the canvas, applies the drag offset, then draws the shadow and the mascot
 * body; the body is lifted, fallen, tilted and squashed around fixed pivots before the antennae,
 * feet, body and screen are drawn. The screen shows one of three things depending on screenPower:
 * the face, a growing horizontal line, or scrolling color bars. The idle loop runs only while the
 * lifecycle is at least STARTED, and the screen loop runs only while the screen power target is
 * above zero.
 */
package com.dorvinia.bilitools.ui.eggs

import android.animation.ValueAnimator
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle

/**
 * ValueAnimator.areAnimatorsEnabled is false when the system animator duration scale is zero, so
 * the mascot stays still when the user has turned animations off.
 */
internal fun systemAnimationsEnabled(): Boolean = ValueAnimator.areAnimatorsEnabled()

/**
 * 仅在生命周期至少处于 STARTED 且系统动画开启时运行闲置循环。
 */
@Composable
internal fun MascotIdleEffect(
    state: BiliTvMascotState,
    active: Boolean = true,
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // Changing any of these keys cancels the running loop and starts the effect again.
    LaunchedEffect(state, active, lifecycleOwner) {
        // The animation setting is read once, when the effect starts, and turning animations back
        // on later does not start the loop.
        if (!active || !systemAnimationsEnabled()) return@LaunchedEffect
        // repeatOnLifecycle cancels idleLoop when the lifecycle drops below STARTED and launches a
        // new one when it comes back, and it suspends until the effect itself is cancelled.
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) { state.idleLoop() }
    }
}

/** remember 一个绑在合成树协程作用域上的状态。 */
@Composable
internal fun rememberBiliTvMascotState(): BiliTvMascotState {
    val scope = rememberCoroutineScope()
    // With no keys, the same state object survives recompositions, and animations launched in
    // scope are cancelled when this leaves composition.
    return remember { BiliTvMascotState(scope) }
}

@Composable
internal fun BiliTvMascot(
    state: BiliTvMascotState,
    modifier: Modifier = Modifier,
    screenColor: Color = Color.Transparent,
) {
    // This reads targetValue rather than value, so the screen loop starts as soon as power-on is
    // requested and stops as soon as power-off is requested, not when the animation finishes.
    val screenOn = state.screenPower.targetValue > 0f
    LaunchedEffect(state, screenOn) {
        if (screenOn) state.animateScreenLoop()
    }
    Canvas(modifier = modifier) {
        // 按短边把 624 设计单位缩放到画布，居中后再向左上偏移 200 设计单位；
        // 之后全部按设计坐标绘制。
        val scale = size.minDimension / 624f
        // For example, on a 1248x624 canvas the scale is 1, offsetX = (1248 − 624) / 2 − 200 = 112
        // and offsetY = 0 − 200 = −200.
        val offsetX = (size.width - 624f * scale) / 2f - 200f * scale
        val offsetY = (size.height - 624f * scale) / 2f - 200f * scale
        val drag = state.dragOffset.value
        // Lift is a fraction of the short side in pixels, and dividing by scale below turns it
        // back into design units: lift / scale = state.lift × 624.
        val lift = state.lift.value * size.minDimension
        // 拖拽位移走外层一次变换，作用于影子和整机。
        withTransform({ translate(offsetX + drag.x, offsetY + drag.y) }) {
            // Scaling about Offset.Zero keeps the design origin at the translated point.
            withTransform({ scale(scale, scale, Offset.Zero) }) {
                // When upside down there is no shadow, and the whole mascot is turned 180° about
                // the body center.
                if (state.upsideDown) {
                    val c = MascotGeometry.BODY_CENTER
                    withTransform({ rotate(180f, c) }) { drawMascot(state, lift / scale, screenColor) }
                } else {
                    drawShadow(lift / scale)
                    drawMascot(state, lift / scale, screenColor)
                }
            }
        }
    }
}

// 影子随抬升高度缩小，并按 SHADOW_RADIUS 的高宽比压成椭圆。
private fun DrawScope.drawShadow(lift: Float) {
    // Only upward (negative) lift shrinks the shadow. For example, a lift of −450 gives 0.5, a
    // lift of −900 or more clamps to 0.45, and any downward lift gives 1.
    val falloff = (1f - ((-lift).coerceAtLeast(0f)) / 900f).coerceIn(0.45f, 1f)
    withTransform({ scale(falloff, falloff, MascotGeometry.SHADOW_CENTER) }) {
        // Scaling y by height/width turns a circle of radius width into an ellipse the size of
        // SHADOW_RADIUS.
        withTransform({ scale(1f, MascotGeometry.SHADOW_RADIUS.height / MascotGeometry.SHADOW_RADIUS.width, MascotGeometry.SHADOW_CENTER) }) {
            val parentAlpha = 0.94f * falloff
            // Each stop's alpha is the shared alpha times its own fraction, so the shadow also
            // fades as it shrinks.
            val stops = MascotGeometry.shadowFalloff.map { (offset, fraction) ->
                offset to MascotGeometry.shadowColor.copy(alpha = parentAlpha * fraction)
            }
            drawCircle(
                brush = Brush.radialGradient(*stops.toTypedArray(), center = MascotGeometry.SHADOW_CENTER, radius = MascotGeometry.SHADOW_RADIUS.width),
                radius = MascotGeometry.SHADOW_RADIUS.width,
                center = MascotGeometry.SHADOW_CENTER,
            )
        }
    }
}

private fun DrawScope.drawMascot(state: BiliTvMascotState, lift: Float, screenColor: Color) {
    val pivot = MascotGeometry.GROUND_PIVOT
    // The last transform applies to the content first. The body is squashed, then tilted about the
    // ground pivot, then turned up to 90° about FALL_PIVOT and raised 52 units when fallen is 1,
    // and finally lifted.
    withTransform({
        translate(top = lift)
        translate(top = -state.fallen.value * 52f)
        rotate(state.fallen.value * 90f, MascotGeometry.FALL_PIVOT)
        rotate(state.tilt.value, pivot)
        scale(state.scaleX.value, state.scaleY.value, pivot)
    }) {
        val ax = state.antennaSwing.value
        drawAntenna(MascotGeometry.ANTENNA_LEFT_TIP, MascotGeometry.ANTENNA_LEFT_ROOT, ax)
        // The right antenna swings at 85% of the left one, so the two never move in lockstep.
        drawAntenna(MascotGeometry.ANTENNA_RIGHT_TIP, MascotGeometry.ANTENNA_RIGHT_ROOT, ax * 0.85f)
        drawCircle(MascotGeometry.footColor, 33f, MascotGeometry.FOOT_LEFT)
        drawCircle(MascotGeometry.footColor, 33f, MascotGeometry.FOOT_RIGHT)
        // EvenOdd makes the screen rectangle a hole in the body, so the body brush leaves the
        // screen area for drawScreen.
        val bodyPath = Path().apply {
            fillType = PathFillType.EvenOdd
            addRoundRect(MascotGeometry.BODY)
            addRoundRect(MascotGeometry.SCREEN)
        }
        drawPath(bodyPath, MascotGeometry.bodyBrush)
        drawScreen(state, screenColor)
    }
}

private fun DrawScope.drawAntenna(tip: Offset, root: Offset, swing: Float) {
    // The stroke runs past the root, away from the tip, by 45% of their distance. For example, tip
    // (0,0) and root (100,100) give an end at (145,145).
    val end = root + (root - tip) * 0.45f
    withTransform({ rotate(swing, root) }) {
        drawLine(MascotGeometry.bodyBrush, tip, end, 56f, StrokeCap.Round)
    }
}

// 屏幕开机动画：先压扁脸部，再拉出一条亮线，最后上下展开彩条信号。
private fun DrawScope.drawScreen(state: BiliTvMascotState, screenColor: Color) {
    val screen = MascotGeometry.SCREEN
    val screenShape = Path().apply { addRoundRect(screen) }
    // The fill is drawn under the clip, so a transparent default leaves the body's hole showing
    // through.
    drawPath(screenShape, screenColor)
    val p = state.screenPower.value
    withTransform({ clipPath(screenShape) }) {
        if (p <= 0f) {
            drawFace(state, 0f)
            return@withTransform
        }
        val rect = Rect(screen.left, screen.top, screen.right, screen.bottom)
        when {
            // From 0 to 0.3 the face flattens. From 0.3 to 0.5 a line grows from the center, so at
            // p = 0.4 halfWidth is a quarter of the width. From 0.5 the signal opens vertically.
            p < 0.3f -> drawFace(state, p / 0.3f)
            p < 0.5f -> {
                val halfWidth = rect.width * ((p - 0.3f) / 0.2f) / 2f
                drawLine(
                    Color(0xFFB8E6FF),
                    Offset(rect.center.x - halfWidth, rect.center.y),
                    Offset(rect.center.x + halfWidth, rect.center.y),
                    strokeWidth = 10f,
                    cap = StrokeCap.Round,
                )
            }
            else -> {
                val f = (p - 0.5f) / 0.5f
                // 纵向展宽上下对称：rect 从中线上下各长出 halfHeight。
                val halfHeight = rect.height / 2f * f
                val expand = Rect(
                    rect.left,
                    rect.center.y - halfHeight,
                    rect.right,
                    rect.center.y + halfHeight,
                )
                val expanded = Path().apply { addRect(expand) }
                withTransform({ clipPath(expanded) }) {
                    drawSignal(rect, state.screenPhase.value)
                }
                // The white flash over the opening band fades from alpha 0.7 at f = 0 to nothing
                // at f = 1.
                drawRect(
                    color = Color.White.copy(alpha = 0.7f * (1f - f)),
                    topLeft = expand.topLeft,
                    size = expand.size,
                )
            }
        }
    }
}

private fun DrawScope.drawFace(state: BiliTvMascotState, collapse: Float) {
    val look = state.gaze.value
    // The gaze moves the eyes by up to 108 units across and 89 units down, per unit of gaze.
    val centerOffset = Offset(look.x * 54f * 2f, look.y * 89f)
    // The 0.04 floor keeps a fully collapsed face as a thin sliver rather than zero height.
    val sy = (1f - collapse).coerceAtLeast(0.04f)
    withTransform({ scale(1f, sy, MascotGeometry.SCREEN_CENTER) }) {
        drawEye(MascotGeometry.EYE_LEFT + centerOffset, state.eyes, state.eyeOpenness.value, isLeft = true)
        drawEye(MascotGeometry.EYE_RIGHT + centerOffset, state.eyes, state.eyeOpenness.value, isLeft = false)
    }
}

private fun DrawScope.drawEye(center: Offset, eyes: MascotEyes, openness: Float, isLeft: Boolean) {
    val stroke = MascotGeometry.eyeColor
    when (eyes) {
        MascotEyes.Open -> {
            // The 16.2 floor keeps a closed eye visible as a short bar.
            val h = (89f * openness).coerceAtLeast(16.2f)
            drawRoundRect(MascotGeometry.eyeBrush, Offset(center.x - 27f, center.y - h / 2f), Size(54f, h), CornerRadius(27f))
        }
        MascotEyes.Sleepy -> {
            // 裁掉眼睛上部，只露出下缘，形成半闭的睡眼。
            val topCut = center.y + 44.5f - 40.940002f * openness.coerceAtLeast(0.4f)
            withTransform({ clipRect(center.x - 54f, topCut, center.x + 54f, center.y + 89f) }) {
                drawRoundRect(MascotGeometry.eyeBrush, Offset(center.x - 27f, center.y - 44.5f), Size(54f, 89f), CornerRadius(27f))
            }
        }
        MascotEyes.Happy -> {
            val path = Path().apply {
                moveTo(center.x - 34f, center.y + 14f)
                quadraticTo(center.x, center.y - 46f, center.x + 34f, center.y + 14f)
            }
            drawPath(path, stroke, style = Stroke(width = 22f, cap = StrokeCap.Round))
        }
        MascotEyes.Squint -> {
            // The left eye's chevron points toward +x and the right one's toward −x.
            val dir = if (isLeft) 1f else -1f
            val path = Path().apply {
                moveTo(center.x - 22f * dir, center.y - 30f)
                lineTo(center.x + 24f * dir, center.y)
                lineTo(center.x - 22f * dir, center.y + 30f)
            }
            drawPath(path, stroke, style = Stroke(width = 20f, cap = StrokeCap.Round, join = StrokeJoin.Round))
        }
        MascotEyes.Dizzy -> {
            drawLine(stroke, center + Offset(-26f, -26f), center + Offset(26f, 26f), strokeWidth = 20f, cap = StrokeCap.Round)
            drawLine(stroke, center + Offset(-26f, 26f), center + Offset(26f, -26f), strokeWidth = 20f, cap = StrokeCap.Round)
        }
        MascotEyes.Surprised -> {
            // The radius never goes below 6 units.
            val r = 30f * openness.coerceAtLeast(0.2f)
            drawCircle(MascotGeometry.eyeBrush, r, center)
            // 高光随半径缩放。
            drawCircle(Color.White.copy(alpha = 0.85f), r * 0.3f, center + Offset(r * 0.32f, -r * 0.36f))
        }
    }
}

private fun DrawScope.drawSignalRow(
    bounds: Rect,
    cellWidth: Float,
    colors: List<Color>,
    top: Float,
    barHeight: Float,
) {
    // Each bar is one unit wider than its cell, so neighboring bars overlap and leave no seam.
    colors.forEachIndexed { index, color ->
        drawRect(color, Offset(bounds.left + index * cellWidth, top), Size(cellWidth + 1f, barHeight))
    }
}

// 三行彩条信号，叠加两道滚动的扫描线。
private fun DrawScope.drawSignal(bounds: Rect, phase: Float) {
    // Each bar takes a seventh of the width. The rows take 67%, 8% and the remaining 25% of the
    // height.
    val cell = bounds.width / 7f
    val topPart = bounds.height * 0.67f
    val midPart = bounds.height * 0.08f
    drawSignalRow(bounds, cell, MascotGeometry.signalTopBars, bounds.top, topPart)
    drawSignalRow(bounds, cell, MascotGeometry.signalMiddleBars, bounds.top + topPart, midPart)
    drawSignalRow(bounds, cell, MascotGeometry.signalBottomBars, bounds.top + topPart + midPart, bounds.height - topPart - midPart)
    repeat(2) { index ->
        val y = bounds.top + ((phase + index * 0.5f) % 1f) * (bounds.height + 60f) - 30f
        drawRect(Color.White.copy(alpha = 0.22f), Offset(bounds.left, y), Size(bounds.width, 18f))
        drawRect(Color.Black.copy(alpha = 0.10f), Offset(bounds.left, y + 18f), Size(bounds.width, 6f))
    }
}
