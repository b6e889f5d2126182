/*
 * Draws Blinn-Phong lighting on API 33 and above by compiling the AGSL program in BlinnPhongShader
 * into a RuntimeShader and writing the state that BaseLightShader packs into its uniforms.
 * BaseLightShader decides when to call the three upload overrides, and each override writes its
 * values to the uniform of the same name in the program. getNativeShader always returns the same
 * RuntimeShader object, so later uniform writes reach any paint it is already attached to. For
 * each pixel, the program reads a normal from the geometry's child shader, then sums diffuse,
 * specular and Fresnel terms over the active lights and outputs premultiplied color. The shader
 * field has to exist before initialize runs, because initialize calls the upload methods.
 */
package androidx.compose.ui.lighting

import android.graphics.RuntimeShader
import android.graphics.Shader
import androidx.annotation.RequiresApi
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

/** Light shader implementation for Compose apps with RuntimeShader support. */
@RequiresApi(33)
private class AndroidLightShader(
    lights: List<Light>,
    material: SurfaceMaterial,
    geometrySpec: SurfaceGeometrySpec,
    density: Density,
    layoutDirection: LayoutDirection,
    size: Size,
) :
    BaseLightShader(
        lights = lights,
        currentMaterial = material,
        currentGeometrySpec = geometrySpec,
        density = density,
        currentLayoutDirection = layoutDirection,
        currentSize = size,
    ) {
    /**
     * Compiled once per instance; every uniform name set below must be declared in this program.
     */
    private val runtimeShader = RuntimeShader(BlinnPhongShader)

    // This call must happen after the runtime shader of this class is initialized, since the
    // upload methods use it. Otherwise, there is a NullPointerException issue.
    init {
        // The superclass init has already run by this point, so the packing arrays and cached
        // constructor arguments are ready and all three uploads see complete state.
        @Suppress("LeakingThis") initialize()
    }

    /** [RuntimeShader] can be directly used and returned. */
    override fun getNativeShader(): Shader = runtimeShader

    /**
     * Every array is uploaded at full length, including the zeroed slots past lightCount, because
     * its size must match the fixed MAX_LIGHTS length of the uniform array it fills (colors carry
     * four floats per light, positions and directions three, and the rest one).
     */
    override fun uploadLights(
        lightCount: Int,
        lightTypes: IntArray,
        lightColors: FloatArray,
        lightPositions: FloatArray,
        lightDirections: FloatArray,
        lightFalloffRadii: FloatArray,
        lightCutoffCosines: FloatArray,
        lightIntensities: FloatArray,
    ) {
        // The program's loop stops at uLightCount, so slots past it are ignored even though they
        // are uploaded.
        runtimeShader.setIntUniform(ULightCount, lightCount)
        runtimeShader.setIntUniform(ULightTypes, lightTypes)
        runtimeShader.setFloatUniform(ULightColors, lightColors)
        runtimeShader.setFloatUniform(ULightPositions, lightPositions)
        // Spot lights reuse this array as their axis, and the program adds the surface thickness
        // to its z component.
        runtimeShader.setFloatUniform(ULightDirVectors, lightDirections)
        runtimeShader.setFloatUniform(ULightFalloffRadii, lightFalloffRadii)
        runtimeShader.setFloatUniform(ULightCutoffCosines, lightCutoffCosines)
        runtimeShader.setFloatUniform(ULightIntensities, lightIntensities)
    }

    override fun uploadMaterial(material: SurfaceMaterial) {
        // Each feature flag is written as the int 1 or 0, because the program enables a term only
        // when its flag equals 1. When a term is disabled, its other uniforms keep their previous
        // values, but the program never reads them.
        if (material.isDiffuseEnabled) {
            runtimeShader.setIntUniform(UDiffuseEnabled, 1)
            // The shared materialColor scratch array is passed to the packing call, and the result
            // fills the half4 uniform, whose alpha the program uses as the weight of the diffuse
            // term.
            runtimeShader.setFloatUniform(
                UDiffuseColor,
                material.packDiffuseColor(materialColor),
            )
        } else {
            runtimeShader.setIntUniform(UDiffuseEnabled, 0)
        }

        if (material.isSpecularEnabled) {
            runtimeShader.setIntUniform(USpecularEnabled, 1)
            runtimeShader.setFloatUniform(
                USpecularColor,
                material.packSpecularColor(materialColor),
            )
            // Shininess is the exponent applied to the clamped dot product of the normal and the
            // half vector. For example, a shininess of 32 and a dot product of 0.9 give about
            // 0.034, so higher values narrow the highlight.
            runtimeShader.setFloatUniform(
                USpecularShininess,
                material.specularShininess,
            )
        } else {
            runtimeShader.setIntUniform(USpecularEnabled, 0)
        }

        if (material.isFresnelEnabled) {
            runtimeShader.setIntUniform(UFresnelEnabled, 1)
            // The program uses the Schlick form f = R + (1 - R)(1 - n·v)^5 with a fixed view
            // direction of +z. For example, R = 0.04 and n·v = 0.5 give 0.04 + 0.96 × 0.03125 ≈
            // 0.07, and a normal facing the viewer gives exactly R.
            runtimeShader.setFloatUniform(UFresnelReflectance, material.fresnelReflectivity)
            runtimeShader.setFloatUniform(UFresnelIntensity, material.fresnelIntensity)
        } else {
            runtimeShader.setIntUniform(UFresnelEnabled, 0)
        }
    }

    override fun uploadGeometry(geometry: SurfaceGeometry) {
        // The normal shader is bound as a child and sampled once per pixel, and pixels where it
        // returns zero alpha are left transparent. The thickness places the surface at z =
        // thickness, which is the point that point and spot light positions are measured against.
        runtimeShader.setInputShader(UGeometryNormalShader, geometry.getOrBuildNormalShader())
        runtimeShader.setFloatUniform(UGeometryThickness, geometry.thickness)
    }

    internal companion object {
        /**
         * For directional lights, only the direction is used. Point and spot lights are scaled by
         * the intensity times the squared value of 1 - distance / radius, clamped at zero: with a
         * radius of 100 and a distance of 50, the scale is intensity × 0.25, and a radius of 0 or
         * less turns falloff off. Spot lights then pass light only when the cosine is at or above
         * the cutoff. The summed alpha is clamped to 1, the color is divided by it and converted
         * from linear sRGB, and the output is premultiplied.
         */
        val BlinnPhongShader =
            """
            const int MAX_LIGHTS = ${LightShader.maxLightsAllowed};

            const int LIGHT_TYPE_DIRECTIONAL = 0;
            const int LIGHT_TYPE_POINT = 1;
            const int LIGHT_TYPE_SPOT = 2;

            /* Material related props */
            uniform int uDiffuseEnabled;
            uniform int uSpecularEnabled;
            uniform int uFresnelEnabled;
            uniform shader uGeometryNormalShader;
            uniform half4 uDiffuseColor;
            uniform half4 uSpecularColor;
            uniform float uSpecularShininess;
            uniform float uFresnelReflectance;
            uniform float uFresnelIntensity;
            uniform float uGeometryThickness;

            /* Light related props */
            uniform int uLightCount;
            uniform int uLightTypes[MAX_LIGHTS];
            uniform float4 uLightColors[MAX_LIGHTS];
            uniform float3 uLightDirVectors[MAX_LIGHTS];
            uniform float3 uLightPositions[MAX_LIGHTS];
            uniform float uLightFalloffRadii[MAX_LIGHTS];
            uniform float uLightCutoffCosines[MAX_LIGHTS];
            uniform float uLightIntensities[MAX_LIGHTS];

            float3 safeNormalize(float3 value) {
                float lengthSquared = dot(value, value);
                return lengthSquared > 0.0 ? value * inversesqrt(lengthSquared) : float3(0.0);
            }

            half4 main(float2 fragCoord) {
                float4 normalSample = uGeometryNormalShader.eval(fragCoord);

                // The geometry shader marks fragments outside of the surface with a zero alpha.
                if (normalSample.a == 0.0) {
                    return half4(0.0);
                }
                float3 normal = safeNormalize(normalSample.xyz);

                float3 surfacePos = float3(fragCoord, uGeometryThickness);
                float3 viewDir = float3(0.0, 0.0, 1.0);

                float3 rgb = float3(0.0);
                float a = 0.0;

                for (int i = 0; i < MAX_LIGHTS; i++) {
                    if (i >= uLightCount) {
                        break;
                    }

                    float attenuation = uLightIntensities[i];
                    float3 lightDir = float3(0.0);

                    if (uLightTypes[i] == LIGHT_TYPE_DIRECTIONAL) {
                        lightDir = safeNormalize(uLightDirVectors[i]);
                    } else {
                        float3 toLight = uLightPositions[i] - surfacePos;
                        lightDir = safeNormalize(toLight);

                        float radius = uLightFalloffRadii[i];
                        float falloff =
                            radius > 0.0 ? saturate(1.0 - length(toLight) / radius) : 1.0;
                        attenuation *= falloff * falloff;

                        if (uLightTypes[i] == LIGHT_TYPE_SPOT) {
                            float3 spotAxis = float3(
                                uLightDirVectors[i].xy,
                                uLightDirVectors[i].z + uGeometryThickness
                            );
                            float cosToFragment =
                                dot(-lightDir, safeNormalize(spotAxis));
                            attenuation *= step(uLightCutoffCosines[i], cosToFragment);
                        }
                    }

                    float nDotL = dot(normal, lightDir);
                    if (nDotL > 0.0 && attenuation > 0.0) {
                        float3 lightRgb = uLightColors[i].rgb;
                        float lightA = uLightColors[i].a * attenuation;

                        if (uDiffuseEnabled == 1) {
                            float w = uDiffuseColor.a * lightA * nDotL;
                            rgb += uDiffuseColor.rgb * lightRgb * w;
                            a += w;
                        }

                        if (uSpecularEnabled == 1) {
                            float3 halfDir = safeNormalize(lightDir + viewDir);
                            float specularFactor = pow(max(dot(normal, halfDir), 0.0), uSpecularShininess);
                            float w = uSpecularColor.a * lightA * specularFactor;
                            rgb += uSpecularColor.rgb * lightRgb * w;
                            a += w;
                        }

                        if (uFresnelEnabled == 1) {
                            float fresnelFactor = pow(1.0 - saturate(dot(normal, viewDir)), 5.0);
                            float f = uFresnelReflectance + (1.0 - uFresnelReflectance) * fresnelFactor;
                            float w = lightA * f * uFresnelIntensity * nDotL;
                            rgb += lightRgb * w;
                            a += w;
                        }
                    }
                }

                float outA = saturate(a);
                if (outA <= 0.0) {
                    return half4(0.0);
                }

                half3 color = fromLinearSrgb(half3(rgb / outA));
                return half4(saturate(color) * outA, outA);
            }
            """

        /**
         * These names have to match the uniform declarations in the program exactly, or the
         * setters will not find them.
         */
        const val ULightCount = "uLightCount"

        const val ULightTypes = "uLightTypes"

        const val ULightColors = "uLightColors"

        const val ULightPositions = "uLightPositions"

        const val ULightDirVectors = "uLightDirVectors"

        const val ULightFalloffRadii = "uLightFalloffRadii"

        const val ULightCutoffCosines = "uLightCutoffCosines"

        const val ULightIntensities = "uLightIntensities"

        const val UDiffuseEnabled = "uDiffuseEnabled"

        const val USpecularEnabled = "uSpecularEnabled"

        const val UFresnelEnabled = "uFresnelEnabled"

        const val UGeometryNormalShader = "uGeometryNormalShader"

        const val UGeometryThickness = "uGeometryThickness"

        const val USpecularColor = "uSpecularColor"

        const val USpecularShininess = "uSpecularShininess"

        const val UFresnelReflectance = "uFresnelReflectance"

        const val UFresnelIntensity = "uFresnelIntensity"

        const val UDiffuseColor = "uDiffuseColor"
    }
}

@RequiresApi(33)
internal fun LightShader(
    lights: List<Light>,
    material: SurfaceMaterial,
    geometrySpec: SurfaceGeometrySpec,
    density: Density,
    layoutDirection: LayoutDirection,
    size: Size,
): LightShader = AndroidLightShader(lights, material, geometrySpec, density, layoutDirection, size)
