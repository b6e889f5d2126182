/*
 * Draws a short confetti burst on a Canvas whenever trigger changes to a nonzero value. A
 * LaunchedEffect keyed on trigger builds the pieces, then updates elapsedNanos once per frame
 * until the duration ends. Each piece's position, rotation and fade are computed directly from
 * elapsed time, with no step-by-step simulation.
 */
package com.dorvinia.bilitools.ui.eggs

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.platform.LocalDensity
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.sin
import kotlin.random.Random

private const val PIECE_COUNT = 90

private const val DURATION_NANOS = 2_600_000_000L

private const val GRAVITY = 620f

private const val DRAG = 2f

private const val FADE_SECONDS = 0.6f

@Composable
internal fun ConfettiBurst(
    trigger: Int,
    colors: List<Color>,
    modifier: Modifier = Modifier,
) {
    val density = LocalDensity.current.density
    var pieces by remember { mutableStateOf(emptyList<ConfettiPiece>()) }
    var elapsedNanos by remember { mutableLongStateOf(0L) }

    LaunchedEffect(trigger) {
        // Zero means no burst has been requested, and the burst is skipped entirely when system
        // animations are off.
        if (trigger == 0 || !systemAnimationsEnabled()) return@LaunchedEffect
        // Seeding with trigger means the same trigger value always yields the same piece layout.
        val random = Random(trigger)
        pieces = List(PIECE_COUNT) { index ->
            ConfettiPiece.random(random, colors, index % 2 == 0)
        }
        // The first frame time is the zero point. The loop suspends once per frame, and clearing
        // the pieces afterwards makes the composable draw nothing.
        val start = withFrameNanos { it }
        do {
            elapsedNanos = withFrameNanos { it } - start
        } while (elapsedNanos < DURATION_NANOS)
        pieces = emptyList()
    }

    if (pieces.isEmpty()) return

    Canvas(modifier) {
        val seconds = elapsedNanos / 1_000_000_000f
        // Alpha stays at 1 until the last 0.6 s, then falls linearly. At 2.3 s it is (2.6 - 2.3) /
        // 0.6 = 0.5.
        val alpha = ((DURATION_NANOS / 1_000_000_000f - seconds) / FADE_SECONDS).coerceIn(0f, 1f)
        for (piece in pieces) {
            // Pieces with fromStart set start at the left edge and the rest at the right, all 12
            // dp above the top.
            val originX = if (piece.fromStart) 0f else size.width
            val originY = -12f * density
            // Launch velocity decays exponentially under drag.
            val decay = (1f - exp(-DRAG * seconds)) / 2f
            val dx = piece.velocity.x * decay + sin(piece.flutter * seconds) * 10f
            val dy = piece.velocity.y * decay + GRAVITY * seconds * seconds / 2f
            val center = Offset(originX, originY) + Offset(dx, dy) * density
            val angle = piece.angle + piece.spin * seconds
            // Fake a tumbling ribbon by squashing the quad along cos(flutter * seconds).
            val squash = cos(piece.flutter * seconds * 1.3f)
            val w = piece.width * density * squash
            val h = piece.height * density
            val piAlpha = piece.color.alpha * alpha
            withTransform({ rotate(angle, center) }) {
                drawRect(
                    color = piece.color.copy(alpha = piAlpha),
                    topLeft = center - Offset(w / 2f, h / 2f),
                    size = Size(w, h),
                )
            }
        }
    }
}
