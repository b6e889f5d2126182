/*
 * Carries the four lighting inputs for one use of Modifier.illuminate and maps them onto a
 * long-lived IlluminationModifierNode. create builds the node once. Afterwards Compose compares
 * elements with equals and calls update only when the new element is unequal to the old one.
 * update copies the changed fields onto the node and requests a single redraw. hashCode and equals
 * cover the same four values, so the two always agree.
 */
package androidx.compose.ui.lighting

import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.node.invalidateDraw
import androidx.compose.ui.platform.InspectorInfo

/**
 * Modifier element in charge of vending [IlluminationModifierNode] instances.
 */
internal class IlluminationModifierElement(
    private val lights: List<Light>,
    private val surfaceMaterial: SurfaceMaterial,
    private val surfaceGeometrySpec: SurfaceGeometrySpec,
    private val blendMode: BlendMode,
) : ModifierNodeElement<IlluminationModifierNode>() {
    override fun create(): IlluminationModifierNode =
        IlluminationModifierNode(
            lights = lights,
            surfaceMaterial = surfaceMaterial,
            surfaceGeometrySpec = surfaceGeometrySpec,
            blendMode = blendMode,
        )

    /**
     * Each field is compared on its own, so unchanged values are not reassigned. The flag gathers
     * every change, so invalidateDraw runs at most once: new lights plus a new blend mode still
     * give one redraw. Lights are compared with list equality, so a fresh list whose elements are
     * equal triggers no redraw.
     */
    override fun update(node: IlluminationModifierNode) {
        var shouldInvalidate = false
        if (node.lights != lights) {
            node.lights = lights
            shouldInvalidate = true
        }
        if (node.blendMode != blendMode) {
            node.blendMode = blendMode
            shouldInvalidate = true
        }
        if (node.surfaceMaterial != surfaceMaterial) {
            node.surfaceMaterial = surfaceMaterial
            shouldInvalidate = true
        }
        if (node.surfaceGeometrySpec != surfaceGeometrySpec) {
            node.surfaceGeometrySpec = surfaceGeometrySpec
            shouldInvalidate = true
        }
        if (shouldInvalidate) {
            node.invalidateDraw()
        }
    }

    /**
     * Exposes the four inputs under the name illuminate for inspection tools.
     */
    override fun InspectorInfo.inspectableProperties() {
        name = "illuminate"
        properties["lights"] = lights
        properties["surfaceMaterial"] = surfaceMaterial
        properties["surfaceGeometrySpec"] = surfaceGeometrySpec
        properties["blendMode"] = blendMode
    }

    /**
     * Combines the fields with the multiply-by-31 scheme, in the same order that equals checks
     * them, so equal elements hash alike.
     */
    override fun hashCode(): Int {
        var result = lights.hashCode()
        result = 31 * result + surfaceMaterial.hashCode()
        result = 31 * result + surfaceGeometrySpec.hashCode()
        result = 31 * result + blendMode.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is IlluminationModifierElement) return false
        if (lights != other.lights) return false
        if (surfaceMaterial != other.surfaceMaterial) return false
        if (surfaceGeometrySpec != other.surfaceGeometrySpec) return false
        if (blendMode != other.blendMode) return false
        return true
    }
}
