/*
 * Holds a pixel-space concave surface (outline, thickness, bevel width) and builds its concave
 * normal-map shader once, on first request.
 */
package androidx.compose.ui.lighting

import androidx.compose.ui.graphics.Outline

internal class ConcaveSurfaceGeometry(
    override val outline: Outline,
    override val thickness: Float,
    val bevelWidth: Float,
) : SurfaceGeometry() {

    /** Lazy cached normal map, shared across all illumination draws using this concave geometry. */
    private var concaveNormalShader: android.graphics.Shader? = null

    /**
     * Later calls return the stored shader; outline and bevelWidth never change, so it stays
     * valid.
     */
    override fun getOrBuildNormalShader(): android.graphics.Shader {
        return concaveNormalShader
            ?: createConcaveNormalShader(outline, bevelWidth).also { concaveNormalShader = it }
    }
}
