/*
 * Maps a list position to a key by passing the item at that index to key; an out-of-range index
 * throws.
 */
package com.dorvinia.bilitools.ui.settings

class LicenseBottomSheetItemKey(private val key: (Any?) -> Any, private val items: List<*>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
