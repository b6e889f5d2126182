/*
 * Holds a download group's title and its subtitle, which may be null.
 */
package com.dorvinia.bilitools.ui.parse

internal data class DownloadGroupLabel(
    val title: String,
    val subtitle: String?,
)
