/*
 * Reports a null content type for every tab index, and still throws when the index is out of
 * range.
 */
package com.dorvinia.bilitools.ui.parse

internal class CopyPreviewTabsContentType(
    private val items: List<CopyPreviewItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Items share no content type; the item is still looked up.
        items[index]
        return null
    }
}
