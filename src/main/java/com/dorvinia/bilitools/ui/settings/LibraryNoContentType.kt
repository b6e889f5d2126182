/*
 * Returns null for any input, so one shared instance serves all items.
 */
package com.dorvinia.bilitools.ui.settings

// Default content type: every item maps to null.
internal object LibraryNoContentType : (Any?) -> Nothing? {
    override fun invoke(input: Any?): Nothing? = null
}
