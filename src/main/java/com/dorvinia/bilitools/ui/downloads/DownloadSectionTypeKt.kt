/*
 * Sorts download groups for a section by creation time, with the id breaking ties, returning a new
 * sorted list.
 */
@file:JvmName("DownloadSectionTypeKt")

package com.dorvinia.bilitools.ui.downloads

import com.dorvinia.bilitools.data.model.DownloadGroup

/**
 * Orders groups by when they were added to the queue, with the id as a tie-breaker.
 */
private val addedOrder: Comparator<DownloadGroup> = compareBy({ it.createdAt }, { it.id })

fun DownloadSectionType.arrange(groups: List<DownloadGroup>): List<DownloadGroup> =
    when (this) {
        // Oldest first, so groups appear in the order they were queued; createdAt 9 and 5 come out
        // as 5, 9.
        DownloadSectionType.Downloading -> groups.sortedWith(addedOrder)

        // Newest at the top.
        DownloadSectionType.Downloaded -> groups.sortedWith(addedOrder.reversed())
    }
