/*
 * Renders lights on a surface through a paint's shader.
 */
package androidx.compose.ui.lighting

import android.os.Build
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

interface LightShader {
    fun applyTo(paint: Paint)

    fun update(
        lights: List<Light>,
        surfaceMaterial: SurfaceMaterial,
        surfaceGeometrySpec: SurfaceGeometrySpec,
        density: Density,
        layoutDirection: LayoutDirection,
        size: Size,
    )

    companion object {
        /** Length of the program's light arrays. */
        val maxLightsAllowed: Int = 8

        /** Runtime shaders, which the lighting program needs, came with API 33. */
        val isSupported: Boolean
            get() = Build.VERSION.SDK_INT >= 33
    }
}

/** Degrees to radians. */
internal fun Float.toRadians(): Float = this * (Math.PI.toFloat() / 180f)
