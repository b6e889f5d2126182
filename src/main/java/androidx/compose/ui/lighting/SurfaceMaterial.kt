/*
 * How a surface answers incoming light: a diffuse term, a Blinn-Phong specular term and a Schlick
 * Fresnel term, each enabled by a non-null color or a positive intensity. A color's alpha is the
 * weight of its term.
 */
package androidx.compose.ui.lighting

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.colorspace.ColorSpaces

data class SurfaceMaterial(
    val diffuseColor: Color? = null,
    val specularColor: Color? = null,
    val specularShininess: Float = 32f,
    val fresnelReflectivity: Float = 0.04f,
    val fresnelIntensity: Float = 0f,
) {
    val isDiffuseEnabled: Boolean get() = diffuseColor != null
    val isSpecularEnabled: Boolean get() = specularColor != null
    val isFresnelEnabled: Boolean get() = fresnelIntensity > 0f

    internal fun packDiffuseColor(out: FloatArray): FloatArray = pack(diffuseColor!!, out)

    internal fun packSpecularColor(out: FloatArray): FloatArray = pack(specularColor!!, out)

    private fun pack(color: Color, out: FloatArray): FloatArray {
        val linear = color.convert(ColorSpaces.LinearExtendedSrgb)
        out[0] = linear.red
        out[1] = linear.green
        out[2] = linear.blue
        out[3] = linear.alpha
        return out
    }

    companion object {
        /** No diffuse, specular or Fresnel term: lights leave the content as it is. */
        val None = SurfaceMaterial()
    }
}
