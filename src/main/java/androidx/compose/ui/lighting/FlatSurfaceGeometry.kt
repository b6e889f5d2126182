/*
 * Holds a pixel-space flat surface (outline and thickness), with no bevel. Its normal map depends
 * on the outline alone.
 */
package androidx.compose.ui.lighting

import androidx.compose.ui.graphics.Outline

/**
 * Flat surface description.
 *
 * The normal map shader is built lazily on first use and cached for subsequent frames.
 */
internal class FlatSurfaceGeometry(override val outline: Outline, override val thickness: Float) : SurfaceGeometry() {

    /** Lazy cached normal map, shared across all illumination draws using this flat geometry. */
    private var flatNormalShader: android.graphics.Shader? = null

    /**
     * The first call builds the shader from the outline and stores it; later calls return the
     * stored one.
     */
    override fun getOrBuildNormalShader(): android.graphics.Shader {
        return flatNormalShader
            ?: createFlatNormalShader(outline).also { flatNormalShader = it }
    }
}
