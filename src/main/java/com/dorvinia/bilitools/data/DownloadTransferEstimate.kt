/*
 * Carries a transfer speed in bytes per second and an optional ETA in seconds.
 */
package com.dorvinia.bilitools.data

data class DownloadTransferEstimate(
    val speedBytesPerSec: Long = 0L,
    val etaSeconds: Long? = null
)
