/*
 * Where a [Light] sits, and in which coordinate system its offset is measured.
 */
package androidx.compose.ui.lighting

import androidx.compose.ui.unit.DpOffset

abstract class LightPosition internal constructor() {
    /** An offset in the local coordinate system of the illuminated content. */
    data class Local(val offset: DpOffset) : LightPosition()

    /** An offset from the origin of the layout that [state] is attached to through lightAnchor. */
    data class Anchored(val state: LightAnchorState, val offset: DpOffset) : LightPosition()

    /** An offset from the origin of the root layout. */
    data class Global(val offset: DpOffset) : LightPosition()
}
