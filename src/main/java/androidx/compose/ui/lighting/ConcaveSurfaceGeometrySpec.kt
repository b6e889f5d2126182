/*
 * Describes a concave surface in density-independent units and resolves it into a pixel-space
 * ConcaveSurfaceGeometry for a given size, layout direction and density. Equality and hashing
 * depend only on shape, thickness and bevel width, so specs built from the same values compare
 * equal.
 */
package androidx.compose.ui.lighting

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection

internal class ConcaveSurfaceGeometrySpec(
    val shape: Shape,
    val thickness: Dp,
    val bevelWidth: Dp,
) : SurfaceGeometrySpec() {
    override fun createGeometry(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density,
    ): SurfaceGeometry {
        // A new outline and geometry are made on every call, so each result starts with its own
        // empty shader cache.
        val outline = shape.createSupportedOutline(size, layoutDirection, density)
        return ConcaveSurfaceGeometry(
            outline = outline,
            thickness = with(density) { thickness.toPx() },
            bevelWidth = with(density) { resolveBevelWidthPx(bevelWidth, size) },
        )
    }

    /**
     * Compares the same three fields that hashCode mixes, which keeps equal specs at equal hashes.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ConcaveSurfaceGeometrySpec) return false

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
        "SurfaceGeometrySpec.concave(" +
            "shape=$shape, " +
            "thickness=$thickness, " +
            "bevelWidth=$bevelWidth)"
}
