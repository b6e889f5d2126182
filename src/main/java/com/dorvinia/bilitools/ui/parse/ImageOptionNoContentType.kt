/*
 * A content-type function that ignores its argument and always returns null.
 */
package com.dorvinia.bilitools.ui.parse

internal object ImageOptionNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
