/*
 * Decides the lifecycle a saved download gets when restored, from its stored status and user-pause
 * flag.
 */
package com.dorvinia.bilitools.data

import com.dorvinia.bilitools.data.model.DownloadStatus

object DownloadRestartPolicy {
    fun restore(status: DownloadStatus, userPaused: Boolean): RestoredDownloadLifecycle {
        return when {
            // A Pending task comes back as user-paused rather than queued.
            status == DownloadStatus.Pending -> RestoredDownloadLifecycle(
                status = DownloadStatus.Paused,
                userPaused = true,
                interruptedBySystem = false
            )
            // Active work, or a pause the user did not ask for, becomes Failed with
            // interruptedBySystem set; for example, Merging becomes Failed, while a user-paused
            // task keeps its state.
            status == DownloadStatus.Running ||
                status == DownloadStatus.Merging || (status == DownloadStatus.Paused && !userPaused) -> {
                RestoredDownloadLifecycle(
                    status = DownloadStatus.Failed,
                    userPaused = false,
                    interruptedBySystem = true
                )
            }
            else -> RestoredDownloadLifecycle(
                status = status,
                userPaused = userPaused,
                interruptedBySystem = false
            )
        }
    }
}
