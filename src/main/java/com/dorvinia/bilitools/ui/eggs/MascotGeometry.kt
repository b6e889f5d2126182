/*
 * Keeps the mascot's constant shapes, anchor points, angles and colors, all in one view-box
 * coordinate space, so drawing code can scale a single set of numbers. Body, screen, feet,
 * antennae and eyes are placed relative to each other by these values, and the gradients' start
 * and end are in the same units.
 */
package com.dorvinia.bilitools.ui.eggs

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * The mascot's fixed geometry and colors, in its own view-box coordinates.
 */
internal object MascotGeometry {
    /**
     * The view box starts at 200 on both axes and spans 624, so it covers 200 to 824.
     */
    const val VIEW_MIN = 200f
    const val VIEW_SIZE = 624f

    /**
     * RoundRect takes left, top, right, bottom: the body spans x 241 to 781 and y 349 to 722.
     */
    val BODY =
        RoundRect(
            241f,
            349f,
            781f,
            722f,
            CornerRadius(112f),
        )

    /**
     * The screen sits inside the body, inset by 61 at the top and 60 at the bottom.
     */
    val SCREEN =
        RoundRect(
            302f,
            407f,
            720f,
            662f,
            CornerRadius(56f),
        )

    /** Midpoint of the screen. */
    val SCREEN_CENTER = Offset((SCREEN.left + SCREEN.right) / 2f, (SCREEN.top + SCREEN.bottom) / 2f)

    val BODY_CENTER = Offset(511f, 512f)

    /**
     * This is 30 below the body's bottom edge of 722.
     */
    val GROUND_PIVOT = Offset(511f, 752f)

    /** The pivot the fall rotates about. */
    val FALL_PIVOT = Offset(511f, 535f)

    const val ANTENNA_WIDTH = 56f
    const val FOOT_RADIUS = 33f

    /**
     * The feet are centered on the body's bottom edge, y 720, so with radius 33 they reach y 753,
     * just past the ground pivot.
     */
    val FOOT_LEFT = Offset(394f, 720f)
    val FOOT_RIGHT = Offset(650f, 720f)
    val ANTENNA_LEFT_TIP = Offset(380f, 300f)
    val ANTENNA_RIGHT_TIP = Offset(644f, 300f)

    /** Where each antenna meets the top of the body. */
    val ANTENNA_LEFT_ROOT = Offset(429f, 349f)
    /**
     * Both roots lie on the body's top edge, y 349, and each is 82 from the body center's x of
     * 511.
     */
    val ANTENNA_RIGHT_ROOT = Offset(595f, 349f)

    // Her eyes.
    const val EYE_WIDTH = 54f
    const val EYE_HEIGHT = 89f
    /**
     * Both eyes are 103.5 from x 511, so they are mirrored about the body center.
     */
    val EYE_LEFT = Offset(407.5f, 509f)
    val EYE_RIGHT = Offset(614.5f, 509f)

    /**
     * The fall is a quarter turn about FALL_PIVOT, lifted by FALL_RAISE.
     */
    const val FALL_DEGREES = 90f
    const val FALL_RAISE = 52f

    /**
     * These are the ellipse's horizontal and vertical sizes, centered 10 above the ground pivot.
     */
    val SHADOW_RADIUS = Size(320f, 70f)
    val SHADOW_CENTER = Offset(511f, 742f)
    const val SHADOW_ALPHA = 0.94f

    /**
     * The gradient runs from y 272 to 755, wider than the body's 349 to 722, so the body shows
     * only its middle stretch.
     */
    val bodyBrush =
        Brush.verticalGradient(
            0f to Color(0xFF62D8FF),
            1f to Color(0xFF2A8FEE),
            startY = 272f,
            endY = 755f,
        )

    val eyeBrush =
        Brush.verticalGradient(
            0f to Color(0xFF51BEFA),
            1f to Color(0xFF3A9CF2),
            startY = 465f,
            endY = 553f,
        )

    val eyeColor = Color(0xFF3FA3F4)
    val footColor = Color(0xFF288BF0)

    val shadowColor = Color(0xFF9EC4EB)
    /**
     * Each pair's first value rises from 0 to 1 while its second falls from 1 to 0, steepest
     * between 0.45 and 0.62.
     */
    val shadowFalloff =
        listOf(
            0.0f to 1f,
            0.30f to 0.89f,
            0.45f to 0.67f,
            0.53f to 0.50f,
            0.62f to 0.31f,
            0.72f to 0.15f,
            0.82f to 0.06f,
            0.92f to 0.017f,
            1.0f to 0f,
        )

    /**
     * Three rows of seven colors each, the rows sharing one length.
     */
    val signalTopBars = listOf(Color(0xFFBFBFBF), Color(0xFFBFBF00), Color(0xFF00BFBF), Color(0xFF00BF00), Color(0xFFBF00BF), Color(0xFFBF0000), Color(0xFF0000BF))

    val signalMiddleBars = listOf(Color(0xFF0000BF), Color(0xFF131313), Color(0xFFBF00BF), Color(0xFF131313), Color(0xFF00BFBF), Color(0xFF131313), Color(0xFFBFBFBF))

    val signalBottomBars = listOf(Color(0xFF00214C), Color(0xFFFFFFFF), Color(0xFF32006A), Color(0xFF131313), Color(0xFF090909), Color(0xFF131313), Color(0xFF1D1D1D))
}
