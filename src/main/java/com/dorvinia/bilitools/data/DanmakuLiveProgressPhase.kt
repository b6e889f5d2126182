/*
 * Names the two phases that a DanmakuLiveProgress snapshot can report.
 */
package com.dorvinia.bilitools.data

enum class DanmakuLiveProgressPhase {
    FetchingSegment,
    Converting,
}
