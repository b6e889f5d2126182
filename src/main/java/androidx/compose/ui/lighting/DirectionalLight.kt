/*
 * Models a light with no position, only a direction, color and intensity. fromAngles turns an
 * azimuth and elevation into the direction vector, equals and hashCode cover all five fields, and
 * packUniforms writes this light into slot index of the shared uniform arrays.
 */
package androidx.compose.ui.lighting

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Density
import kotlin.math.cos
import kotlin.math.sin

/** Infinitely distant light described by a direction vector. */
internal class DirectionalLight(
    override val color: Color,
    val directionX: Float,
    val directionY: Float,
    val directionZ: Float,
    override val intensity: Float,
) : Light() {
    /**
     * Float fields use plain != here, so they are compared by value.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DirectionalLight) return false
        if (color != other.color) return false
        if (directionX != other.directionX) return false
        if (directionY != other.directionY) return false
        if (intensity != other.intensity) return false
        if (directionZ != other.directionZ) return false
        return true
    }

    override fun hashCode(): Int {
        var result = color.hashCode()
        result = 31 * result + directionX.hashCode()
        result = 31 * result + directionY.hashCode()
        result = 31 * result + directionZ.hashCode()
        result = 31 * result + intensity.hashCode()
        return result
    }

    override fun toString(): String =
        "DirectionalLight(" +
            "color=$color, " +
            "directionX=$directionX, directionY=$directionY, directionZ=$directionZ, " +
            "intensity=$intensity)"

    /**
     * A directional light has no position, so the argument is ignored and this same instance is
     * returned.
     */
    override fun copy(position: LightPosition): Light {
        return this
    }

    /**
     * Writes the light's type, direction, color and intensity into one slot. The position, falloff
     * and cutoff arrays are left untouched for this type.
     */
    override fun Density.packUniforms(
        index: Int,
        lightTypes: IntArray,
        lightColors: FloatArray,
        lightPositions: FloatArray,
        lightDirections: FloatArray,
        lightFalloffRadii: FloatArray,
        lightCutoffCosines: FloatArray,
        lightIntensities: FloatArray,
    ) {
        packColorAndIntensity(index, lightColors, lightIntensities)
        // 0 is the directional light type.
        lightTypes[index] = 0
        // Directions use three floats per light; for example, index 2 writes slots 6, 7 and 8.
        val directionIndex = index * 3
        lightDirections[directionIndex] = directionX
        lightDirections[directionIndex + 1] = directionY
        lightDirections[directionIndex + 2] = directionZ
    }

    companion object {
        /**
         * Direction vector from (azimuth, elevation). Azimuth is the angle in the XY plane
         * (0° = +X); elevation is from the XY plane toward +Z.
         */
        fun fromAngles(
            color: Color,
            planeAngleDegrees: Float,
            elevationDegrees: Float,
            intensity: Float,
        ): DirectionalLight {
            // The vector is unit length, since cos²e·(cos²a + sin²a) + sin²e = 1. For example,
            // azimuth 90 and elevation 0 give about (0, 1, 0), while elevation 90 gives about (0,
            // 0, 1).
            val x = cos(planeAngleDegrees.toRadians()) *
                    cos(elevationDegrees.toRadians())
            val y = sin(planeAngleDegrees.toRadians()) *
                    cos(elevationDegrees.toRadians())
            val z = sin(elevationDegrees.toRadians())
            return DirectionalLight(
                color = color,
                directionX = x,
                directionY = y,
                directionZ = z,
                intensity = intensity,
            )
        }
    }
}
