/*
 * Pairs a download's output path with its size in bytes, and either value may be null.
 */
package com.dorvinia.bilitools.ui.downloads

data class DownloadOutputDetails(
    val path: String?,
    val sizeBytes: Long?
)
