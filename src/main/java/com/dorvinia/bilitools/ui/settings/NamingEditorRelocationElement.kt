/*
 * Modifier element that creates a NamingEditorRelocationNode for a NamingTemplateEditorState and
 * points an existing node at the current state.
 */
package com.dorvinia.bilitools.ui.settings

import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.platform.InspectorInfo

internal data class NamingEditorRelocationElement(
    val state: NamingTemplateEditorState,
) : ModifierNodeElement<NamingEditorRelocationNode>() {
    override fun create(): NamingEditorRelocationNode {
        return NamingEditorRelocationNode(state)
    }

    /**
     * The node is reused and only its state reference is swapped, so later requests read the new
     * state.
     */
    override fun update(node: NamingEditorRelocationNode) {
        node.state = state
    }

    override fun InspectorInfo.inspectableProperties() {
        name = "namingEditorRelocation"
    }
}
