/*
 * Draws a translucent onSurface overlay in the given shape over a composable's content while it is
 * pressed. The press state from the interaction source drives an animated alpha that fades in and
 * out with the theme's fast effects spec. The outline is built in drawWithCache. The alpha is read
 * only in the draw block, so fading redraws without rebuilding the outline. A nonzero outset
 * enlarges the overlay beyond the layout bounds on every side.
 */
package com.dorvinia.bilitools.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun Modifier.pressFeedback(
    interactionSource: InteractionSource,
    shape: Shape = MaterialTheme.shapes.medium,
    outset: Dp = 0.dp,
): Modifier {
    val pressed by interactionSource.collectIsPressedAsState()
    val overlayAlpha by animateFloatAsState(
        targetValue = if (pressed) PressedAlpha else 0f,
        animationSpec = MaterialTheme.motionScheme.fastEffectsSpec(),
        label = "PressFeedbackOpacity",
    )
    val color = MaterialTheme.colorScheme.onSurface
    return drawWithCache {
        val outsetPx = outset.toPx()
        // The outset is added on both sides, so a 100x40 px node with an 8 px outset gets a 116x56
        // px outline.
        val outline = shape.createOutline(
            Size(
                width = size.width + outsetPx * 2f,
                height = size.height + outsetPx * 2f,
            ),
            layoutDirection,
            this,
        )
        onDrawWithContent {
            drawContent()
            // The shift moves the enlarged outline back so it overhangs the content equally on all
            // four sides.
            translate(
                left = -outsetPx,
                top = -outsetPx,
            ) {
                drawOutline(
                    outline = outline,
                    color = color,
                    alpha = overlayAlpha,
                )
            }
        }
    }
}

/**
 * This is the peak overlay opacity while pressed. The animation returns it to 0 on release.
 */
private const val PressedAlpha = 0.1f
