/*
 * Turns a list index into a content type by applying contentType to the item there; a null result
 * passes straight through.
 */
package com.dorvinia.bilitools.ui.parse

internal class ItemContentTypeInvoker(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
