/*
 * Turns a per-shape key lambda into an index-based one by looking up items[index] first; the index
 * must be in range.
 */
package com.dorvinia.bilitools.ui.settings

import com.dorvinia.bilitools.core.naming.NamingShape

internal class NamingShapeItemKey(
    private val key: (NamingShape) -> Any,
    private val items: List<NamingShape>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
