/*
 * Generates AGSL programs that paint a per-pixel surface normal into RGBA: xyz holds the normal
 * and alpha is 1 inside a rounded rectangle, and the pixel is fully transparent outside it. Every
 * program starts with a shared helper block. That block reads the packed bounds and corner-radii
 * uniforms, picks the radius of the quadrant a pixel lies in, and returns the pixel's signed
 * distance to the outline plus the per-axis offsets used to find the boundary normal. The flat
 * program stops there and emits straight up. The beveled template splices a sign literal into one
 * source, so the convex and concave variants differ only in whether the tilt points out or in. All
 * uniforms must be set before the shader is drawn.
 */
package androidx.compose.ui.lighting

/**
 * AGSL shader source for the flat, convex and concave surface normal shaders. On Android these are
 * compiled into a [android.graphics.RuntimeShader] ([createFlatNormalShader] etc.).
 *
 * The shaders reference the per-shape uniforms [UNIFORM_CORNER_RADIUS],
 * [UNIFORM_CORNER_POSITIONS] and, for the beveled variants, [UNIFORM_BEVEL].
 */
internal object SurfaceGeometryShaders {

    // Width in pixels of the bevel band inside the outline, over which the normal tilts from
    // straight up (0, 0, 1) towards the boundary normal along a quarter circle.
    const val UNIFORM_BEVEL = "uBevel"

    // (left, right, top, bottom): bounds of the outer outline in pixels.
    const val UNIFORM_CORNER_POSITIONS = "uCornerPositions"

    // (top-left, top-right, bottom-right, bottom-left) corner radii in pixels. Zero for shapes
    // without rounded corners.
    const val UNIFORM_CORNER_RADIUS = "uCornerRadius"

    // Shared SDF helpers used by every shader below.
    //
    // The corner circle centers are NOT uniforms: they are recomputed per pixel from the rect
    // bounds plus the four corner radii.
    private const val RoundedRectHelperShaderSource = """
        // Packs the outline bounds as (left, right, top, bottom).
        uniform float4 uCornerPositions;
        // Packs the four circular corner radii as (topLeft, topRight, bottomRight, bottomLeft).
        uniform float4 uCornerRadius;

        const float HALF_PI = 1.5707963267948966;

        /**
         * Outputs edgeDelta and local coordinates given the pixel coordinate.
         * edgeDelta is the per-axis signed distance from the edges of the inner rectangle.
         * local is the local coordinates of the pixel in the round rect (origin at center).
         */
        float roundedRectSdf(float2 fragCoord, out float2 edgeDelta, out float2 local) {
            float2 rectCenter =
                (uCornerPositions.yw + uCornerPositions.xz) * 0.5;
            float2 halfSizes =
                (uCornerPositions.yw - uCornerPositions.xz) * 0.5;
            local = fragCoord - rectCenter;
            float2 radiiY = local.x < 0.0 ? uCornerRadius.xw : uCornerRadius.yz;
            float radius = local.y < 0.0 ? radiiY.x : radiiY.y;
            edgeDelta = abs(local) - halfSizes + float2(radius, radius);
            return min(max(edgeDelta.x, edgeDelta.y), 0.0) + length(max(edgeDelta, 0.0)) - radius;
        }

        // Unit length 2D normal of the boundary, pointing away from the center.
        float2 outwardNormal(float2 edgeDelta, float2 local) {
            if (edgeDelta.x > 0.0 && edgeDelta.y > 0.0) {
                return normalize(max(edgeDelta, 0.0)) * sign(local);
            }
            return edgeDelta.x > edgeDelta.y
                ? float2(sign(local.x), 0.0)
                : float2(0.0, sign(local.y));
        }
    """

    // Convex surface shader. Interior: (0, 0, 1, 1). Bevel band: the normal tilts along a
    // quarter circle towards the outward boundary normal, reaching it at the outline.
    val convexSurfaceShader =
        beveledSurfaceShader(outwardSign = "1.0")

    // Concave bowl shader. Mirrors the convex case with the boundary normal flipped inward.
    val concaveSurfaceShader =
        beveledSurfaceShader(outwardSign = "-1.0")

    // Flat surface shader: (0, 0, 1, 1) inside the outline, transparent outside.
    const val FlatSurfaceShader =
        """
        $RoundedRectHelperShaderSource

        half4 main(float2 fragCoord) {
            float2 edgeDelta;
            float2 local;
            float sdf = roundedRectSdf(fragCoord, edgeDelta, local);
            if (sdf > 0.0) {
                return half4(0.0);
            }

            float nzSign = 1.0;
            return half4(0.0, 0.0, nzSign, 1.0);
        }
    """

    /**
     * Builds the convex or concave source by pasting outwardSign into the text as a float literal,
     * so it must be valid AGSL such as 1.0 or -1.0. Pixels deeper than the bevel get the flat up
     * normal, and so does every pixel when the bevel is zero or negative. Inside the band, t grows
     * linearly from 0 to 1 as the signed distance goes from minus the bevel to 0. For a 10 px
     * bevel and a distance of -5, t is 0.5, the angle is 45 degrees and the normal is about (0.71
     * times the signed boundary direction, 0.71). The normal turns fully horizontal exactly on the
     * outline.
     */
    private fun beveledSurfaceShader(outwardSign: String): String =
        """
        $RoundedRectHelperShaderSource

        uniform float $UNIFORM_BEVEL;

        half4 main(float2 fragCoord) {
            float2 edgeDelta;
            float2 local;
            float sdf = roundedRectSdf(fragCoord, edgeDelta, local);
            if (sdf > 0.0) {
                return half4(0.0);
            }

            float nzSign = 1.0;
            if ($UNIFORM_BEVEL <= 0.0 || sdf <= -$UNIFORM_BEVEL) {
                return half4(float4(0.0, 0.0, nzSign, 1.0));
            }

            // 0 at the inner edge of the band, 1 at the outline.
            float t = saturate((sdf + $UNIFORM_BEVEL) / $UNIFORM_BEVEL);
            float angle = t * HALF_PI;
            float3 normal =
                float3($outwardSign * outwardNormal(edgeDelta, local) * sin(angle),
                       cos(angle) * nzSign);
            return half4(float4(normalize(normal), 1.0));
        }
    """
}
