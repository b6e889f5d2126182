/*
 * An element for Modifier.lightAnchor that keys on the identity of its LightAnchorState. equals
 * compares states by reference and hashCode follows the state. update hands the state to the node,
 * whose setter moves any published coordinates.
 */
package androidx.compose.ui.lighting

import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.platform.InspectorInfo

internal class LightAnchorModifierElement(
    val state: LightAnchorState,
) : ModifierNodeElement<LightAnchorModifierNode>() {
    override fun create(): LightAnchorModifierNode = LightAnchorModifierNode(state)

    override fun update(node: LightAnchorModifierNode) {
        node.state = state
    }

    override fun InspectorInfo.inspectableProperties() {
        name = "lightAnchor"
        properties["state"] = state
    }

    override fun hashCode(): Int = state.hashCode()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LightAnchorModifierElement) return false
        return other.state === state
    }
}
