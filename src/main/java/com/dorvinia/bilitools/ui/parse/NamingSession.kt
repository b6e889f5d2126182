/*
 * Groups naming settings, download time in epoch seconds and root; top-level folder defaults off.
 */
package com.dorvinia.bilitools.ui.parse

import com.dorvinia.bilitools.data.DownloadNamingSettings

internal data class NamingSession(
    val settings: DownloadNamingSettings,
    val downTimeEpochSeconds: Long,
    val downloadRoot: String,
    val useTopLevelFolder: Boolean = false,
    val topLevelFolderName: String? = null
)
