/*
 * A rounded card with a raised bevel, lit from the top left by one directional light.
 */
package androidx.compose.ui.lighting.samples

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.lighting.DirectionalLight
import androidx.compose.ui.lighting.SurfaceGeometrySpec
import androidx.compose.ui.lighting.SurfaceMaterial
import androidx.compose.ui.lighting.illuminate
import androidx.compose.ui.unit.dp

/**
 * Shows the illuminate modifier end to end. The card's fill and its lighting are drawn from the
 * same box, so the lit bevel sits over the painted rounded rectangle.
 */
@Composable
fun LitCardSample(modifier: Modifier = Modifier) {
    // One shape value feeds both background and SurfaceGeometrySpec.convex. If only one of them
    // changed, the bevel's outline would no longer match the fill at the corners.
    val shape = RoundedCornerShape(24.dp)
    Box(
        modifier
            .size(200.dp, 120.dp)
            .background(Color(0xFF3949AB), shape)
            .illuminate {
                // A single directional light. The program's light arrays hold
                // LightShader.maxLightsAllowed entries, which is 8.
                lights = listOf(
                    DirectionalLight.fromAngles(
                        Color.White,
                        planeAngleDegrees = 225f,
                        elevationDegrees = 45f,
                        intensity = 1f,
                    ),
                )
                // The diffuse colour's alpha of 0.25 weights the diffuse term at a quarter, while
                // the opaque specular colour gives that term full weight. A shininess of 24, below
                // the default 32, gives a broader Blinn-Phong highlight. Fresnel stays off because
                // fresnelIntensity keeps its default of 0.
                surfaceMaterial = SurfaceMaterial(
                    diffuseColor = Color.White.copy(alpha = 0.25f),
                    specularColor = Color.White,
                    specularShininess = 24f,
                )
                // Thickness is the surface's height above the content plane. It is given in dp
                // here and becomes pixels once the spec is resolved for the box's size.
                surfaceGeometrySpec = SurfaceGeometrySpec.convex(shape, thickness = 4.dp, bevelWidth = 16.dp)
            },
    )
}
