/*
 * Ignores its argument and always returns null for every item.
 */
package com.dorvinia.bilitools.ui.settings

// Default content type for list items: none.
object LicenseBottomSheetNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
