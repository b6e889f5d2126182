/*
 * Holds one confetti piece's launch settings and builds random pieces from a caller-supplied
 * Random and color list, so the caller decides how the burst varies.
 */
package com.dorvinia.bilitools.ui.eggs

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import kotlin.random.Random

data class ConfettiPiece(
    val fromStart: Boolean,
    val velocity: Offset,
    val color: Color,
    val width: Float,
    val height: Float,
    val angle: Float,
    val spin: Float,
    val flutter: Float
) {
    companion object {
        fun random(random: Random, colors: List<Color>, fromStart: Boolean): ConfettiPiece {
            // Launch angle in radians; pieces fly inward from the start or end edge.
            val angle = (random.nextDouble(5.0, 80.0) * kotlin.math.PI / 180.0).toFloat()
            val speed = random.nextDouble(320.0, 1100.0).toFloat()
            // Start-edge pieces get a positive horizontal velocity and end-edge pieces a negative
            // one, so both sides fly toward the middle.
            val direction = if (fromStart) 1f else -1f
            val horizontal = kotlin.math.cos(angle.toDouble()).toFloat() * speed * direction
            // Vertical speed is scaled to 60%, which keeps arcs flat. At 45° and speed 1000,
            // horizontal is about 707 and vertical about 424.
            val vertical = kotlin.math.sin(angle.toDouble()).toFloat() * speed * 0.6f
            return ConfettiPiece(
                fromStart = fromStart,
                velocity = Offset(horizontal, vertical),
                color = colors[random.nextInt(colors.size)],
                width = random.nextDouble(6.0, 10.0).toFloat(),
                height = random.nextDouble(9.0, 14.0).toFloat(),
                angle = random.nextDouble(0.0, 360.0).toFloat(),
                spin = random.nextDouble(-360.0, 360.0).toFloat(),
                flutter = random.nextDouble(4.0, 9.0).toFloat()
            )
        }
    }
}
