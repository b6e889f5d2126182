/*
 * Describes a flat surface by shape and Dp thickness and resolves it into a pixel-space
 * FlatSurfaceGeometry for a given size, layout direction and density. Only shape and thickness
 * decide equality and hashing.
 */
package androidx.compose.ui.lighting

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection

internal class FlatSurfaceGeometrySpec(val shape: Shape, val thickness: Dp) :
    SurfaceGeometrySpec() {
    /**
     * Builds a fresh outline and geometry on every call; for example, a thickness of 2.dp at
     * density 3 becomes 6f.
     */
    override fun createGeometry(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density,
    ): SurfaceGeometry =
        FlatSurfaceGeometry(
            outline = shape.createSupportedOutline(size, layoutDirection, density),
            thickness = with(density) { thickness.toPx() },
        )

    /**
     * Matches only another flat spec with an equal shape and thickness, which is consistent with
     * hashCode.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FlatSurfaceGeometrySpec) return false

        if (shape != other.shape) return false
        if (thickness != other.thickness) return false

        return true
    }

    override fun hashCode(): Int {
        var result = shape.hashCode()
        result = 31 * result + thickness.hashCode()
        return result
    }

    override fun toString(): String = "SurfaceGeometrySpec.flat(shape=$shape, thickness=$thickness)"
}
