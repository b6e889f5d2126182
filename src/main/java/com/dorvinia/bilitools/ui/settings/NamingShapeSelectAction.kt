/*
 * Holds a callback and a shape so that a click can call onSelect(shape) through a plain
 * no-argument function object.
 */
package com.dorvinia.bilitools.ui.settings

import com.dorvinia.bilitools.core.naming.NamingShape

internal class NamingShapeSelectAction(
    private val onSelect: (NamingShape) -> Unit,
    private val shape: NamingShape,
) : () -> Unit {
    override fun invoke() {
        onSelect(shape)
    }
}
