/*
 * Ignores its argument, so one shared instance can serve every item.
 */
package com.dorvinia.bilitools.ui.settings

// Default content type: every item maps to null.
internal object NamingShapeNoContentType : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
