/*
 * A saved download's state after a restart; interruptedBySystem marks work the restart cut off.
 */
package com.dorvinia.bilitools.data

import com.dorvinia.bilitools.data.model.DownloadStatus

data class RestoredDownloadLifecycle(
    val status: DownloadStatus,
    val userPaused: Boolean,
    val interruptedBySystem: Boolean,
)
