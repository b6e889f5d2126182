/*
 * Provides the public entry points for lighting. Both overloads append an element to the modifier
 * chain. One takes lights, material and geometry directly. The other defers them to a block run
 * against IlluminationScope. DefaultSurfaceGeometrySpec is the shared geometry used when nothing
 * else is set through the scope.
 */
package androidx.compose.ui.lighting

import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.unit.dp

/**
 * A flat RectangleShape at 0.dp. IlluminationScope uses it both as its initial value and after
 * reset.
 */
internal val DefaultSurfaceGeometrySpec: SurfaceGeometrySpec =
    SurfaceGeometrySpec.flat(RectangleShape, 0.dp)

/**
 * Applies virtual lights to this composable's content.
 *
 * See class docs on [Light], [SurfaceMaterial], and [SurfaceGeometrySpec] for details on each
 * parameter.
 *
 * @param lights The list of [Light]s to cast onto the content.
 * @param surfaceMaterial the [SurfaceMaterial] describing how the content reflects incoming
 *   light.
 * @param surfaceGeometrySpec the geometry of the content that receives the light.
 * @param blendMode the blend mode used to composite the light pass on top of the content. Default
 *   is [BlendMode.SrcOver].
 */
fun Modifier.illuminate(
    lights: List<Light>,
    surfaceMaterial: SurfaceMaterial,
    surfaceGeometrySpec: SurfaceGeometrySpec,
    blendMode: BlendMode = BlendMode.SrcOver,
): Modifier =
    this then
        /**
         * Each call creates a new element. Compose's equality check against the previous element
         * decides whether the existing node gets updated.
         */
        IlluminationModifierElement(
            lights = lights,
            surfaceMaterial = surfaceMaterial,
            surfaceGeometrySpec = surfaceGeometrySpec,
            blendMode = blendMode,
        )

/**
 * DSL variant of [Modifier.illuminate]: the [block] configures an [IlluminationScope] so
 * callers can set lights, material, and geometry inline.
 *
 * @param blendMode as in the primary overload.
 * @param block configures the [IlluminationScope].
 */
fun Modifier.illuminate(
    blendMode: BlendMode = BlendMode.SrcOver,
    block: IlluminationScope.() -> Unit,
): Modifier = this then BlockIlluminationModifierElement(blendMode = blendMode, block = block)
