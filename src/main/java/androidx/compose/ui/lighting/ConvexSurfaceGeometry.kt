/*
 * Holds a resolved convex surface in pixels: its outline, thickness and bevel width, from which
 * the convex normal map is drawn.
 */
package androidx.compose.ui.lighting

import androidx.compose.ui.graphics.Outline

/**
 * Convex surface description.
 *
 * The normal map shader is built lazily on first use and cached for subsequent frames.
 */
internal class ConvexSurfaceGeometry(
    override val outline: Outline,
    override val thickness: Float,
    val bevelWidth: Float,
) : SurfaceGeometry() {

    /** Lazy cached normal map, shared across all illumination draws using this convex geometry. */
    private var convexNormalShader: android.graphics.Shader? = null

    /**
     * Builds the shader from outline and bevelWidth only when none is stored, then keeps it for
     * every later call.
     */
    override fun getOrBuildNormalShader(): android.graphics.Shader {
        return convexNormalShader
            ?: createConvexNormalShader(outline, bevelWidth).also { convexNormalShader = it }
    }
}
