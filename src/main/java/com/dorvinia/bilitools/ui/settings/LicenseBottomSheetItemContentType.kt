/*
 * Maps a list position to a content type by passing the item at that index to contentType, whose
 * result may be null.
 */
package com.dorvinia.bilitools.ui.settings

class LicenseBottomSheetItemContentType(private val contentType: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
