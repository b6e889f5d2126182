/*
 * Builds a rounded shape whose top and bottom corner radii animate toward one shared pressed
 * radius while pressed, then back to their own radii on release.
 */
package com.dorvinia.bilitools.ui.theme

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun animateSegmentShape(
    topCorner: Dp,
    bottomCorner: Dp,
    pressed: Boolean,
    pressedCorner: Dp = SegmentedListShapes.pressedCorner,
): RoundedCornerShape {
    // Fetched once from the current theme and shared, so both corner animations follow the same
    // timing.
    val cornerSpec = MaterialTheme.motionScheme.fastSpatialSpec<Dp>()
    val topCornerAnimated by animateDpAsState(
        targetValue = if (pressed) pressedCorner else topCorner,
        animationSpec = cornerSpec,
        label = "segmentTopCorner",
    )
    val bottomCornerAnimated by animateDpAsState(
        targetValue = if (pressed) pressedCorner else bottomCorner,
        animationSpec = cornerSpec,
        label = "segmentBottomCorner",
    )
    // Each edge's two corners share one animated value: with top 16dp and bottom 4dp, pressing
    // moves all four corners to pressedCorner.
    return RoundedCornerShape(
        topStart = topCornerAnimated,
        topEnd = topCornerAnimated,
        bottomEnd = bottomCornerAnimated,
        bottomStart = bottomCornerAnimated,
    )
}

object SegmentedListShapes {
    /** The corner radius every corner of a segment takes while it is pressed. */
    val pressedCorner: Dp = 8.dp
}
