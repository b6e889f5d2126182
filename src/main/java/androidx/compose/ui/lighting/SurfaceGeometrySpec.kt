/*
 * Validates the parameters of the public flat, convex and concave factories and wraps them in the
 * matching spec subclass, so invalid Dp values fail at construction instead of at draw time.
 * Turning a spec into pixel-space geometry for a given size is the job of createGeometry. The
 * private helpers here support that step: one clamps a bevel width to the size, and the other
 * accepts only the outlines the normal shaders can draw, which are a plain rectangle or a rounded
 * rectangle with circular corners.
 */
package androidx.compose.ui.lighting

import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.internal.throwIllegalArgumentException
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection

/**
 * Describes a circular (or zero) corner rounded rectangular rim surface that receives lighting.
 *
 * Supported shapes: [RectangleShape] and any [RoundedCornerShape] whose four corner radii are
 * circular (`x == y` for each independently specified corner). Other shapes, path based shapes, and
 * shapes with elliptical corner radii are not supported.
 *
 * @see SurfaceGeometry
 */
@ExperimentalLightingApi
sealed class SurfaceGeometrySpec {

    /**
     * Creates a [SurfaceGeometry] for this surface over the given [size].
     *
     * If the shape's internals depend on the density (for instance pixel-based corner sizes) make
     * sure to call this whenever the density changes.
     *
     * @throws IllegalArgumentException if the derived outline does not satisfy this spec's shape
     *   constraints.
     */
    internal abstract fun createGeometry(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density,
    ): SurfaceGeometry

    companion object {
        /**
         * Creates a flat [SurfaceGeometrySpec].
         *
         * @param shape the outline of the surface
         * @param thickness the height of the surface
         */
        fun flat(shape: Shape, thickness: Dp): SurfaceGeometrySpec {
            requireSpecifiedThickness(thickness)
            return FlatSurfaceGeometrySpec(shape, thickness)
        }

        /**
         * Creates a convex [SurfaceGeometrySpec].
         *
         * @param shape the outline of the surface
         * @param thickness the height of the surface
         * @param bevelWidth the slope width of the bevel
         * @throws IllegalArgumentException if [bevelWidth] is negative or not specified
         */
        fun convex(shape: Shape, thickness: Dp, bevelWidth: Dp): SurfaceGeometrySpec {
            requireSpecifiedThickness(thickness)
            // A bevel width of zero passes, and it makes the beveled shaders return the flat up
            // normal for every pixel inside the outline.
            requireValidBevelWidth(bevelWidth)
            return ConvexSurfaceGeometrySpec(shape, thickness, bevelWidth)
        }

        /**
         * Creates a concave [SurfaceGeometrySpec].
         *
         * @param shape the outline of the rim of the surface
         * @param thickness the height of the surface
         * @param bevelWidth the slope width of the bevel into the bowl
         * @throws IllegalArgumentException if [bevelWidth] is negative or not specified
         */
        fun concave(shape: Shape, thickness: Dp, bevelWidth: Dp): SurfaceGeometrySpec {
            requireSpecifiedThickness(thickness)
            requireValidBevelWidth(bevelWidth)
            return ConcaveSurfaceGeometrySpec(shape, thickness, bevelWidth)
        }
    }
}

private fun requireSpecifiedThickness(thickness: Dp) {
    // Dp.Unspecified is stored as NaN, so this catches an unspecified thickness; any other value,
    // including zero, passes.
    if (thickness.value.isNaN()) {
        throwIllegalArgumentException("thickness must be specified")
    }
}

private fun requireValidBevelWidth(bevelWidth: Dp) {
    // Dp.Unspecified is stored as NaN. So 2.dp passes, while -1.dp and Dp.Unspecified both
    // throw, and the message includes the offending value.
    if (bevelWidth.value.isNaN() || bevelWidth.value < 0f) {
        throwIllegalArgumentException(
            "bevelWidth must be specified and non-negative, but was $bevelWidth"
        )
    }
}

/**
 * Resolves [bevelWidth] to pixels for the given [size], clamped to `[0, min(size) / 2]` so the
 * bevel band is never wider than half the smallest side.
 */
internal fun Density.resolveBevelWidthPx(bevelWidth: Dp, size: Size): Float {
    // For a 100 x 40 px size the cap is 20 px, so a 30 dp bevel at density 2 (60 px) resolves to
    // 20 px. coerceAtLeast keeps the cap at zero for a negative size, so coerceIn never receives
    // an inverted range, which it would reject by throwing.
    val maxBevel = (minOf(size.width, size.height) * 0.5f).coerceAtLeast(0f)
    return bevelWidth.toPx().coerceIn(0f, maxBevel)
}

/**
 * Creates the [Outline] of this shape for [size] and enforces the shapes that
 * [SurfaceGeometrySpec] supports: rectangles and rounded rectangles with four circular (`x == y`)
 * corner radii. Throws [IllegalArgumentException] for other shapes.
 */
internal fun Shape.createSupportedOutline(
    size: Size,
    layoutDirection: LayoutDirection,
    density: Density,
): Outline {
    val outline = createOutline(size, layoutDirection, density)
    // Generic outlines carry an arbitrary Path, which the rounded-rectangle distance function in
    // the shaders cannot represent.
    if (outline is Outline.Generic) {
        throwIllegalArgumentException(
            "SurfaceGeometrySpec does not support $this, which produces a path based " +
                "outline. Lighting is only implemented for rectangles and for rounded " +
                "rectangles whose corners have circular radii. Shapes such as " +
                "CutCornerShape, GenericShape and custom Shape implementations are not supported."
        )
    }
    // Outline.Rectangle needs no check and falls through. A rounded outline with a corner radius
    // of (8, 8) passes, while one with (8, 4) throws.
    if (outline is Outline.Rounded && !outline.roundRect.hasCircularCorners()) {
        throwIllegalArgumentException(
            "SurfaceGeometrySpec does not support $this, which produces a rounded rectangle " +
                "with elliptical corner radii. Lighting is only implemented for rounded " +
                "rectangles whose corners each have a circular radius (x == y)."
        )
    }
    // Callers get either a Rectangle or a Rounded outline with x == y at every corner. The Android
    // uniform setup relies on this when it sends only the x component of each radius.
    return outline
}

/**
 * Uses exact float equality, so radii of 8.0 and 8.0001 count as elliptical.
 */
private fun RoundRect.hasCircularCorners(): Boolean =
    topLeftCornerRadius.x == topLeftCornerRadius.y &&
        topRightCornerRadius.x == topRightCornerRadius.y &&
        bottomRightCornerRadius.x == bottomRightCornerRadius.y &&
        bottomLeftCornerRadius.x == bottomLeftCornerRadius.y
