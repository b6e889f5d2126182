/*
 * Turns a per-shape content-type lambda into an index-based one through items[index]; the result
 * may be null.
 */
package com.dorvinia.bilitools.ui.settings

import com.dorvinia.bilitools.core.naming.NamingShape

internal class NamingShapeContentType(
    private val contentType: (NamingShape) -> Any?,
    private val items: List<NamingShape>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
