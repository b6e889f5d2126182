/*
 * Exposes public factories that each compile a fresh RuntimeShader from one of the generated AGSL
 * sources, load its uniforms through setOutline, and return it typed as a plain Shader.
 */
package androidx.compose.ui.lighting

import android.graphics.RuntimeShader
import android.graphics.Shader

import androidx.compose.ui.graphics.Outline

// Each `create*NormalShader` wires up a [RuntimeShader] for one surface variant. The corner radii
// are passed as the `uCornerRadius` uniform and the outer rect as `uCornerPositions`. The shader
// derives the four corner circle centers from the rect bounds itself.
//
// For the convex and concave variants we also set `uBevel`, the bevel band width. It drives the
// quarter-circle profile that the shader uses to tilt the flat "up" normal towards the outward
// boundary normal at the outline.

/** Creates a [android.graphics.RuntimeShader] from the flat [SurfaceGeometry] AGSL source. */
@ExperimentalLightingApi
fun createFlatNormalShader(outline: Outline): Shader =
    RuntimeShader(SurfaceGeometryShaders.FlatSurfaceShader).apply { setOutline(outline) }

/** Creates a [android.graphics.RuntimeShader] from the convex [SurfaceGeometry] AGSL source. */
@ExperimentalLightingApi
fun createConvexNormalShader(outline: Outline, bevelWidth: Float): Shader =
    RuntimeShader(SurfaceGeometryShaders.convexSurfaceShader).apply {
        setOutline(outline)
        // bevelWidth is taken in pixels and passed through unchanged, with no clamping here; a
        // zero or negative value gives the flat up normal everywhere.
        setFloatUniform(SurfaceGeometryShaders.UNIFORM_BEVEL, bevelWidth)
    }

/** Creates a [android.graphics.RuntimeShader] from the concave [SurfaceGeometry] AGSL source. */
@ExperimentalLightingApi
fun createConcaveNormalShader(outline: Outline, bevelWidth: Float): Shader =
    RuntimeShader(SurfaceGeometryShaders.concaveSurfaceShader).apply {
        setOutline(outline)
        setFloatUniform(SurfaceGeometryShaders.UNIFORM_BEVEL, bevelWidth)
    }

/**
 * Sends the corner radii in the same (topLeft, topRight, bottomRight, bottomLeft) order the shader
 * unpacks. Only x is read because the supported outlines have circular corners.
 */
private fun RuntimeShader.setOutline(outline: Outline) {
    if (outline is Outline.Rounded) {
        val rrect = outline.roundRect
        setFloatUniform(
            SurfaceGeometryShaders.UNIFORM_CORNER_RADIUS,
            rrect.topLeftCornerRadius.x,
            rrect.topRightCornerRadius.x,
            rrect.bottomRightCornerRadius.x,
            rrect.bottomLeftCornerRadius.x,
        )
    } else {
        // Rectangles have no rounded corners.
        setFloatUniform(SurfaceGeometryShaders.UNIFORM_CORNER_RADIUS, 0f, 0f, 0f, 0f)
    }
    // Packed as (left, right, top, bottom) to match the shader's xz and yw swizzles. Bounds of (0,
    // 0, 200, 100) give a center of (100, 50) and half sizes of (100, 50).
    val bounds = outline.bounds
    setFloatUniform(
        SurfaceGeometryShaders.UNIFORM_CORNER_POSITIONS,
        bounds.left,
        bounds.right,
        bounds.top,
        bounds.bottom,
    )
}
