/*
 * Draws a lighting pass on top of the node's content and keeps it current as layout moves. On each
 * draw, every light is resolved into this node's local space. The results feed a LightShader that
 * is built once and updated afterwards. The shader then fills a rectangle over the node through a
 * paint that uses blendMode. IlluminationModifierElement.update writes the public vars and
 * requests the redraw. onGloballyPositioned asks for redraws when lights depend on position, and
 * onDetach drops the cached shader.
 */
package androidx.compose.ui.lighting

import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.node.GlobalPositionAwareModifierNode
import androidx.compose.ui.node.invalidateDraw
import androidx.compose.ui.node.requireLayoutCoordinates

/**
 * Draw-node that applies the virtual lights to the content.
 */
internal class IlluminationModifierNode(
    lights: List<Light>,
    surfaceMaterial: SurfaceMaterial,
    surfaceGeometrySpec: SurfaceGeometrySpec,
    blendMode: BlendMode,
) : Modifier.Node(),
    DrawModifierNode,
    GlobalPositionAwareModifierNode {
    /**
     * These are mutable so the element can change them in place. Assigning them does not redraw by
     * itself; the element calls invalidateDraw after changing them.
     */
    var lights: List<Light> = lights
    var surfaceMaterial: SurfaceMaterial = surfaceMaterial
    var surfaceGeometrySpec: SurfaceGeometrySpec = surfaceGeometrySpec
    var blendMode: BlendMode = blendMode

    private var lightShader: LightShader? = null
    private val paint = Paint()
    private val localLights = mutableListOf<Light>()

    /**
     * Content is drawn before any early return, so without platform support, without lights, or at
     * zero size the content still appears, just unlit.
     */
    override fun ContentDrawScope.draw() {
        // Paint the children first.
        drawContent()
        if (!LightShader.isSupported) return
        if (lights.isEmpty()) return

        if (size.isEmpty()) return

        // Resolution needs the node's current coordinates. Anchored and Global lights become Local
        // copies, and lights that cannot be resolved get an unspecified Local position.
        val coordinatesSnapshot = requireLayoutCoordinates()
        // Reuses a single buffer across draws to avoid per-frame allocations.
        localLights.clear()
        for (i in lights.indices) {
            localLights.add(with(lights[i]) { inLocalSpace(coordinatesSnapshot) })
        }
        // The same list instance is handed to the shader on every frame.
        lightShader =
            lightShader?.apply {
                update(
                    localLights,
                    surfaceMaterial,
                    surfaceGeometrySpec,
                    this@draw,
                    layoutDirection,
                    size,
                )
            } ?: LightShader(
                localLights,
                surfaceMaterial,
                surfaceGeometrySpec,
                this,
                layoutDirection,
                size,
            )
        // The blend mode is set on every draw because update may have changed it. The shader then
        // fills the full bounds from (0, 0) to size.
        paint.blendMode = blendMode
        lightShader!!.applyTo(paint)
        drawContext.canvas.drawRect(0f, 0f, size.width, size.height, paint)
    }

    override fun onGloballyPositioned(coordinates: LayoutCoordinates) {
        // Lights that are not in local space are resolved against this node's position,
        // so any layout change needs to invalidate the draw.
        for (light in lights) {
            // Returns after the first non-Local light. If every light is Local, layout moves need
            // no redraw.
            if (light.position !is LightPosition.Local) {
                invalidateDraw()
                return
            }
        }
    }

    /**
     * Dropping the shader means a node that is attached again builds a fresh one on its next draw.
     */
    override fun onDetach() {
        lightShader = null
        localLights.clear()
    }
}
