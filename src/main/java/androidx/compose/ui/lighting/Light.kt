/*
 * Defines the base light type and the steps that turn a light into shader data. First,
 * inLocalSpace maps an Anchored or Global position into a consumer's local coordinates and returns
 * a copy with a Local position. Next, the packing helpers write color, intensity and position into
 * flat arrays indexed per light. packPosition requires that resolution to have happened first.
 * Subclasses supply color, intensity, copy and their own packUniforms, which fill the remaining
 * arrays.
 */
package androidx.compose.ui.lighting

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.colorspace.ColorSpaces
import androidx.compose.ui.internal.throwIllegalArgumentException
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.findRootCoordinates
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpOffset

/**
 * Base class for the lights cast on content rendered via [Modifier.illuminate].
 *
 * The [Light] uses a single parameter named [position] for the light source location, which is of
 * type [LightPosition]. This determines whether it is using the global coordinate system, a
 * relative position from an anchor, or the local coordinate system of the content.
 */
abstract class Light {
    /**
     * The position of the light.
     *
     * The [LightPosition] as a type defines the coordinate system that the light uses, which can
     * be the local coordinate system of the content, the global coordinate system, or a position
     * relative to an anchor. Defaults to an unspecified [LightPosition.Local].
     */
    @Suppress("MissingGetterAnnotation")
    open val position: LightPosition get() = LightPosition.Local(DpOffset.Unspecified)

    /** Color of the light. */
    abstract val color: Color

    /** Intensity of the light. */
    abstract val intensity: Float

    /**
     * Returns a copy of this light with its [position] replaced by the given one.
     */
    internal abstract fun copy(position: LightPosition): Light

    /**
     * Subclasses write their data for slot index into the parallel arrays. The Density receiver is
     * available for dp-to-pixel conversion.
     */
    internal abstract fun Density.packUniforms(
        index: Int,
        lightTypes: IntArray,
        lightColors: FloatArray,
        lightPositions: FloatArray,
        lightDirections: FloatArray,
        lightFalloffRadii: FloatArray,
        lightCutoffCosines: FloatArray,
        lightIntensities: FloatArray,
    )

    internal fun packColorAndIntensity(
        index: Int,
        lightColors: FloatArray,
        lightIntensities: FloatArray,
    ) {
        // Colors take four floats per light, so index 2 writes slots 8 to 11 as linear extended
        // sRGB red, green, blue and alpha. Intensity uses one float, at index 2.
        val offset = index * 4
        color.convert(ColorSpaces.LinearExtendedSrgb).also {
            lightColors[offset] = it.red
            lightColors[offset + 1] = it.green
            lightColors[offset + 2] = it.blue
            lightColors[offset + 3] = it.alpha
        }
        lightIntensities[index] = intensity
    }

    /**
     * Writes this light's local-space position into the vec3 slot starting at [vectorOffset].
     * Returns false when the position is unspecified, true otherwise.
     */
    internal fun Density.packPosition(
        lightPositions: FloatArray,
        vectorOffset: Int,
        elevationPx: Float,
    ): Boolean {
        // Copying the property into a local makes the type check apply to one value, even if a
        // subclass overrides position.
        val position = position
        if (position !is LightPosition.Local) {
            throwIllegalArgumentException(
                "Lights must be resolved into local space before they are uploaded, " +
                    "but $position was found",
            )
        }
        val offset = position.offset
        // An unspecified offset leaves the three slots untouched, and the caller learns this from
        // the false result.
        if (offset == DpOffset.Unspecified) return false
        // x and y become pixels through the receiver Density, and the z slot takes the caller's
        // elevation, already in pixels. For example, at density 2, (10.dp, 4.dp) with elevation 6
        // writes 20, 8, 6.
        lightPositions[vectorOffset] = offset.x.toPx()
        lightPositions[vectorOffset + 1] = offset.y.toPx()
        lightPositions[vectorOffset + 2] = elevationPx
        return true
    }

    /**
     * Resolves this light's position into the local coordinate system of [layoutCoordinates].
     * Lights that cannot be resolved get an unspecified local position.
     */
    internal fun Density.inLocalSpace(
        layoutCoordinates: LayoutCoordinates,
    ): Light {
        // A Local light comes back as the same instance. Every other case returns a new light
        // through copy.
        val position = position
        return when (position) {
            is LightPosition.Local -> this@Light
            is LightPosition.Anchored -> {
                // The anchor's coordinates come from the LightAnchorState that the anchor node
                // publishes into, and they are null while nothing is published.
                val source = position.state.coordinates
                // On the success path, at density 2, an anchor offset of (10.dp, 5.dp) is (20, 10)
                // px in the anchor's space. If the anchor's origin lies at (100, 50) px in the
                // consumer, localPositionOf gives (120, 60) px, which is stored as (60.dp, 30.dp).
                when {
                    // Degenerate cases: stale anchor, dead composable, unplaced consumer
                    source == null || !source.isAttached || !layoutCoordinates.isAttached ->
                        unresolved()
                    position.offset == DpOffset.Unspecified -> unresolved()
                    // Reject when source and consumer live in disjoint coordinate trees.
                    source.findRootCoordinates() != layoutCoordinates.findRootCoordinates() ->
                        unresolved()
                    else ->
                        localCopy(
                            layoutCoordinates.localPositionOf(source, toPx(position.offset)),
                        )
                }
            }

            is LightPosition.Global -> {
                // Global offsets are measured from the root's origin, so the root coordinates
                // serve as the source space for the mapping.
                val destination = layoutCoordinates.findRootCoordinates()
                when {
                    !destination.isAttached || !layoutCoordinates.isAttached -> unresolved()
                    position.offset == DpOffset.Unspecified -> unresolved()
                    // Maps the global offset into the local coordinate system of the consumer.
                    else ->
                        localCopy(
                            layoutCoordinates.localPositionOf(destination, toPx(position.offset)),
                        )
                }
            }

            else -> unresolved()
        }
    }

    private fun Density.localCopy(offset: Offset): Light =
        copy(LightPosition.Local(DpOffset(offset.x.toDp(), offset.y.toDp())))

    /**
     * An unspecified Local position makes packPosition return false, which marks the light as
     * having no usable position.
     */
    private fun unresolved(): Light = copy(LightPosition.Local(DpOffset.Unspecified))
}

/**
 * Converts both axes with the receiver Density, turning dp offsets into the pixel space that
 * localPositionOf works in.
 */
private fun Density.toPx(offset: DpOffset): Offset = Offset(offset.x.toPx(), offset.y.toPx())
