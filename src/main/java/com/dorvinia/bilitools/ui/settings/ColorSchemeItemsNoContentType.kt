/*
 * Works as a content-type function that ignores its item and always returns null.
 */
package com.dorvinia.bilitools.ui.settings

object ColorSchemeItemsNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
