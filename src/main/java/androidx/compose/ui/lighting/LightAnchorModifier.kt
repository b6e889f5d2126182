package androidx.compose.ui.lighting

import androidx.compose.ui.Modifier

/**
 * Binds a [LightAnchorState] to this layout so [Modifier.illuminate] can resolve
 * [LightPosition.Anchored] lights relative to it.
 */
fun Modifier.lightAnchor(state: LightAnchorState): Modifier = this then LightAnchorModifierElement(state)
