/*
 * A shared handle between an anchor node, which writes the coordinates, and lighting nodes, which
 * read them when resolving Anchored lights.
 */
package androidx.compose.ui.lighting

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.setValue
import androidx.compose.ui.layout.LayoutCoordinates

/**
 * Holds the [LayoutCoordinates] published by [Modifier.lightAnchor] so that
 * [LightPosition.Anchored] lights can be resolved relative to them.
 *
 * The coordinates are backed by snapshot state, so reads made while drawing observe updates.
 */
class LightAnchorState {
    /**
     * neverEqualPolicy treats every write as a change, so republishing the same LayoutCoordinates
     * object still notifies readers, for example after the anchor moves.
     */
    internal var coordinates: LayoutCoordinates? by
        mutableStateOf<LayoutCoordinates?>(null, neverEqualPolicy())
}
