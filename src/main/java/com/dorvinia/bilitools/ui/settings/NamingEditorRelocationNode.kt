/*
 * Intercepts bring-into-view requests from descendants. Requests are dropped while the editor
 * state sets keepViewport. Otherwise they are forwarded upward with the child's bounds moved into
 * this node's coordinates.
 */
package com.dorvinia.bilitools.ui.settings

import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.node.requireLayoutCoordinates
import androidx.compose.ui.relocation.BringIntoViewModifierNode
import androidx.compose.ui.relocation.bringIntoView

internal class NamingEditorRelocationNode(
    var state: NamingTemplateEditorState,
) : Modifier.Node(), BringIntoViewModifierNode {
    override suspend fun bringIntoView(
        childCoordinates: LayoutCoordinates,
        boundsProvider: () -> Rect?,
    ) {
        if (state.keepViewport) return

        bringIntoView {
            if (!childCoordinates.isAttached) return@bringIntoView null
            val localBounds = boundsProvider() ?: return@bringIntoView null
            // The child-local rect is shifted by the child's top-left here. For example, a rect at
            // (4, 10) in a child placed at (0, 50) becomes (4, 60).
            localBounds.translate(requireLayoutCoordinates().localBoundingBoxOf(childCoordinates, false).topLeft)
        }
    }
}
