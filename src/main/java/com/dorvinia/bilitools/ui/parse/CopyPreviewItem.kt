/*
 * Holds one preview's tab label, title and texts; as a plain class, instances compare by identity,
 * and unavailableMessage is required.
 */
package com.dorvinia.bilitools.ui.parse

internal class CopyPreviewItem(
    val tabLabel: String,
    val title: String,
    val supportingText: String?,
    val content: String?,
    val unavailableMessage: String,
)
