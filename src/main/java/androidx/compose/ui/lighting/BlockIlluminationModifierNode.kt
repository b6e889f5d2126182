/*
 * Draws a lighting overlay on top of a node's content. Each frame it resets a reused scope, runs
 * the caller's block to gather lights, draws the content, converts every light into this node's
 * local space, and fills the node's bounds with a shader-backed paint that uses the chosen blend
 * mode. The shader, paint, scope and local light list persist across frames and are cleared in
 * onDetach. A global position change triggers a redraw only when some collected light is not
 * positioned as LightPosition.Local.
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
 * [Modifier.Node] that draws illumination over its content. On each draw, [block] is invoked with a
 * cleared [IlluminationScope] to collect lights for the current frame. The collected lights are
 * transformed into the local space of this node before being passed to the [LightShader].
 */
internal class BlockIlluminationModifierNode(
    var blendMode: BlendMode,
    var block: IlluminationScope.() -> Unit,
) :
    Modifier.Node(),
    DrawModifierNode,
    GlobalPositionAwareModifierNode {

    /** Cached shader reused across frames; updated in place on subsequent draws. */
    private var lightShader: LightShader? = null

    /**
     * Reused for every overlay; its blend mode and shader are set again on each draw before the
     * rect is painted.
     */
    private val paint = Paint()

    /** Reusable list of lights in local space for shader construction without per-frame list allocation. */
    private val localLights = mutableListOf<Light>()

    private var localIlluminationScope = IlluminationScope()

    override fun ContentDrawScope.draw() {
        // Clearing first means the scope holds only the lights that block adds for this frame.
        localIlluminationScope.reset()
        block(localIlluminationScope)

        // Content is drawn before the early return below, so it still appears when lighting is
        // skipped.
        drawContent()

        // No overlay when the shader is unavailable, no lights were added, or the node has zero
        // width or height.
        if (!LightShader.isSupported || localIlluminationScope.lights.isEmpty() || size.isEmpty()) {
            return
        }

        val layoutCoordinates = requireLayoutCoordinates()
        // Emptied each frame so the shader sees only this frame's converted lights.
        localLights.clear()
        localIlluminationScope.lights.forEach { light ->
            localLights.add(with(light) { inLocalSpace(layoutCoordinates) })
        }

        // After the first draw, the cached shader is updated in place; on the first draw, or after
        // onDetach, a new one is built and stored.
        val shader =
            lightShader?.apply {
                update(
                    localLights,
                    localIlluminationScope.surfaceMaterial,
                    localIlluminationScope.surfaceGeometrySpec,
                    this@draw,
                    layoutDirection,
                    size,
                )
            }
                ?: LightShader(
                        localLights,
                        localIlluminationScope.surfaceMaterial,
                        localIlluminationScope.surfaceGeometrySpec,
                        this,
                        layoutDirection,
                        size,
                    )
                    .also { lightShader = it }

        paint.blendMode = blendMode
        shader.applyTo(paint)
        // The rect spans the whole node from its origin, so the lighting covers all of the
        // content.
        drawContext.canvas.drawRect(0f, 0f, size.width, size.height, paint)
    }

    override fun onGloballyPositioned(coordinates: LayoutCoordinates) {
        // Invalidate only if any collected light is not positioned in local space.
        localIlluminationScope.lights.forEach {
            if (it.position !is LightPosition.Local) {
                // Returning after the first match keeps this to at most one invalidation per
                // callback; the list checked is the one from the last draw.
                invalidateDraw()
                return
            }
        }
    }

    override fun onDetach() {
        // Dropping the shader makes a reattached node build a new one on its next draw.
        lightShader = null
        localLights.clear()
        localIlluminationScope.reset()
    }
}
