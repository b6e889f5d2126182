/*
 * A mutable holder that a DSL block fills with lights, material and geometry. Its companion
 * reports what the runtime can render by delegating to LightShader.
 */
package androidx.compose.ui.lighting

/**
 * Scope used by [Modifier.illuminate] to configure the lights, the surface material and the
 * surface geometry of the illuminated content.
 */
class IlluminationScope internal constructor() {
    /** Illumination sources the content receives. */
    var lights: List<Light> = emptyList()

    /** The surface's response to incoming light. Defaults to [SurfaceMaterial.None]. */
    var surfaceMaterial: SurfaceMaterial = SurfaceMaterial.None

    /**
     * The surface's geometry. Defaults to a flat rectangle with zero height.
     */
    var surfaceGeometrySpec: SurfaceGeometrySpec = DefaultSurfaceGeometrySpec

    /**
     * Restores the same defaults as the property initializers, so any values set by an earlier
     * block are discarded.
     */
    internal fun reset() {
        lights = emptyList()
        surfaceMaterial = SurfaceMaterial.None
        surfaceGeometrySpec = DefaultSurfaceGeometrySpec
    }

    companion object {
        /**
         * Maximum number of lights the current runtime renders.
         */
        val maxLightsAllowed: Int
            get() = LightShader.maxLightsAllowed

        /**
         * Whether virtual lighting is rendered on the current runtime.
         */
        val isSupported: Boolean
            get() = LightShader.isSupported
    }
}
