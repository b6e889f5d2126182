/*
 * Draws the group at an index as a metadata details group, passing the copy callback through.
 */
package com.dorvinia.bilitools.ui.parse

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class MetadataItemContent(
    private val items: List<Any>,
    private val onCopyValue: (String) -> Unit,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // Every item must be a ParseMetadataGroup, or this cast fails.
        val group = items[index] as ParseMetadataGroup
        MetadataDetailsGroup(
            group = group,
            onCopyValue = onCopyValue,
            modifier = Modifier.padding(top = if (index > 0) metadataGroupSpacing else 0.dp),
        )
    }
}
