/*
 * Describes a convex surface in Dp and turns it into a pixel-space ConvexSurfaceGeometry for one
 * size, layout direction and density. Shape, thickness and bevel width alone decide equality and
 * hash.
 */
package androidx.compose.ui.lighting

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection

internal class ConvexSurfaceGeometrySpec(
    val shape: Shape,
    val thickness: Dp,
    val bevelWidth: Dp,
) : SurfaceGeometrySpec() {
    override fun createGeometry(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density,
    ): SurfaceGeometry {
        // Each call makes a new outline and geometry, so a size or density change yields a
        // geometry with a fresh shader cache.
        val outline = shape.createSupportedOutline(size, layoutDirection, density)
        return ConvexSurfaceGeometry(
            outline = outline,
            thickness = with(density) { thickness.toPx() },
            bevelWidth = with(density) { resolveBevelWidthPx(bevelWidth, size) },
        )
    }

    /**
     * Matches only another convex spec; a concave spec with the same fields is not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ConvexSurfaceGeometrySpec) return false

        if (shape != other.shape) return false
        if (thickness != other.thickness) return false
        if (bevelWidth != other.bevelWidth) return false

        return true
    }

    override fun hashCode(): Int {
        var result = shape.hashCode()
        result = 31 * result + thickness.hashCode()
        result = 31 * result + bevelWidth.hashCode()
        return result
    }

    override fun toString(): String =
        "SurfaceGeometrySpec.convex(shape=$shape, thickness=$thickness, bevelWidth=$bevelWidth)"
}
