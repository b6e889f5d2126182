/*
 * Reports null for every index; reading the item makes an out-of-range index throw.
 */
package com.dorvinia.bilitools.ui.parse

internal class MetadataItemType(
    private val items: List<Any>,
) : (Int) -> Any? {
    // No content type is used; the item is still looked up for the index.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
