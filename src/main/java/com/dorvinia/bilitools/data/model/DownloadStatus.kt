/*
 * A download task's status, and which statuses count as done without a failure.
 */
package com.dorvinia.bilitools.data.model

enum class DownloadStatus {
    Pending,
    Running,
    Merging,
    Paused,
    Failed,
    Success,
}

/** Ended or stopped with nothing gone wrong: done, or paused by the user. */
val DownloadStatus.isResolvedWithoutFailure: Boolean
    get() = this == DownloadStatus.Success || this == DownloadStatus.Paused
