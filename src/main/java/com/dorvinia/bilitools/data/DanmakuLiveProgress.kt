/*
 * Progress snapshot naming the running phase, the segment position and a progress value.
 */
package com.dorvinia.bilitools.data

data class DanmakuLiveProgress(
    val phase: DanmakuLiveProgressPhase,
    val segmentIndex: Int,
    val segmentCount: Int,
    val progress: Int,
)
