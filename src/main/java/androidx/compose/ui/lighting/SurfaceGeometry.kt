/*
 * A [SurfaceGeometrySpec] resolved for one size, in pixels, with its normal map.
 */
package androidx.compose.ui.lighting

import androidx.compose.ui.graphics.Outline

abstract class SurfaceGeometry {
    abstract val outline: Outline

    /** Height of the surface above the content plane, in pixels. */
    abstract val thickness: Float

    abstract fun getOrBuildNormalShader(): android.graphics.Shader
}
