/*
 * Tracks submission progress: the added count starts at zero, and the total defaults to null.
 */
package com.dorvinia.bilitools.ui.parse

data class DownloadSubmissionProgress(
    val addedCount: Int = 0,
    val totalCount: Int? = null,
)
