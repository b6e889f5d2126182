/*
 * Keeps a LightAnchorState pointing at this node's latest layout coordinates. Positioning
 * publishes the coordinates, and unplacing or detaching releases them. Swapping the state moves
 * the published coordinates across to the new one. The node remembers what it published, so
 * release can tell whether the state still holds this node's value.
 */
package androidx.compose.ui.lighting

import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.node.GlobalPositionAwareModifierNode
import androidx.compose.ui.node.UnplacedAwareModifierNode

/**
 * Node created by [Modifier.lightAnchor]. Publishes its [LayoutCoordinates] into [state] while
 * placed and clears them when unplaced or detached.
 */
internal class LightAnchorModifierNode(
    state: LightAnchorState,
) : Modifier.Node(),
    GlobalPositionAwareModifierNode,
    UnplacedAwareModifierNode {
    var state: LightAnchorState = state
        set(value) {
            // Assigning the same state does nothing, which avoids a release and republish that
            // would write the state again.
            if (field === value) return
            // Moves the published coordinates from the previous state to the new one.
            val previous = coordinates
            release()
            field = value
            if (previous != null) publish(previous)
        }

    private var coordinates: LayoutCoordinates? = null

    override fun onGloballyPositioned(coordinates: LayoutCoordinates) {
        publish(coordinates)
    }

    override fun onUnplaced() {
        release()
    }

    override fun onDetach() {
        release()
    }

    private fun publish(newCoordinates: LayoutCoordinates) {
        coordinates = newCoordinates
        state.coordinates = newCoordinates
    }

    /**
     * If another node sharing this state published later, that node's coordinates stay in place.
     */
    private fun release() {
        val current = coordinates ?: return
        // Clears the state only while it still holds this node's coordinates, so stale
        // references do not outlive the node.
        if (state.coordinates === current) state.coordinates = null
        coordinates = null
    }
}
