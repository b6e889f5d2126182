/*
 * Counts the groups queued by one enqueue and the items that failed; failures default to zero.
 */
package com.dorvinia.bilitools.ui.parse

data class DownloadEnqueueResult(
    val queuedGroups: Int,
    val failedItems: Int = 0,
)
