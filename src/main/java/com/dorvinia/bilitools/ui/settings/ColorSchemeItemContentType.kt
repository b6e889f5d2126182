/*
 * Turns a list index into a content type by applying contentType to items[index]. The result may
 * be null.
 */
package com.dorvinia.bilitools.ui.settings

class ColorSchemeItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
