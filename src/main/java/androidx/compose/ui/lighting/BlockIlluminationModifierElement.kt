/*
 * Adds a lighting block as a Compose modifier element that stores a blend mode and an
 * IlluminationScope lambda. create builds the node from both values, and update copies them into
 * an existing node, requesting a redraw only when something differs. equals and hashCode compare
 * the same two values, which lets Compose tell whether the element has changed.
 */
package androidx.compose.ui.lighting

import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.node.invalidateDraw
import androidx.compose.ui.platform.InspectorInfo

/** Modifier element for an [IlluminationScope] block. */
internal class BlockIlluminationModifierElement(
    private val blendMode: BlendMode,
    private val block: IlluminationScope.() -> Unit,
) : ModifierNodeElement<BlockIlluminationModifierNode>() {

    override fun create() = BlockIlluminationModifierNode(blendMode, block)

    override fun update(node: BlockIlluminationModifierNode) {
        // The block is compared by identity, so a new lambda instance on recomposition triggers a
        // redraw even if its code is the same.
        val invalidateDraw = node.blendMode != blendMode || node.block !== block
        node.blendMode = blendMode
        node.block = block
        if (invalidateDraw) {
            node.invalidateDraw()
        }
    }

    override fun InspectorInfo.inspectableProperties() {
        name = "illuminate"
        properties["blendMode"] = blendMode
        properties["block"] = block
    }

    override fun hashCode(): Int {
        var result = blendMode.hashCode()
        result = 31 * result + (block.hashCode())
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BlockIlluminationModifierElement) return false

        if (blendMode != other.blendMode) return false
        // Identity is used here, matching the comparison in update.
        if (block !== other.block) return false

        return true
    }
}
