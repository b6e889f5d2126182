/*
 * first picks the starting source. To move off a slow source, call leaveForSpeed and then
 * takeSpeedSwitchTarget. afterFailure picks a replacement after an error. All three draw on the
 * shared untried queue and the measured speeds.
 */
package com.dorvinia.bilitools.data

import kotlin.collections.ArrayDeque
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * 一次下载事务内的 CDN 轮询状态（纯逻辑，无 IO）：
 * - 慢源时优先换用节点（host:port）尚未测速过的未尝试候选；
 * - 无此类候选时，若已测速的其他源至少快一倍，升一次档换它；
 * - 至多升一档（[settled] 后禁止再升）。
 */
class DownloadSourceRotation(candidates: List<String>) {
    private val untried = ArrayDeque(candidates)
    // 当前事务里每个候选实测到的下载速度，供升档时挑最快目标
    private val slowSpeeds = LinkedHashMap<String, Long>()
    private var settled = false
    private var speedSwitchTarget: String? = null

    /** 下载开始时选用的首个源 */
    fun first(): String? = untried.removeFirstOrNull()

    /**
     * [url] 被测为慢源。返回 true 表示已排定换源目标
     * （由调用方通过 [takeSpeedSwitchTarget] 取走）；已 [settled] 或无可换目标时返回 false。
     */
    fun leaveForSpeed(url: String, speedBytesPerSec: Long): Boolean {
        if (settled) return false
        slowSpeeds[url] = speedBytesPerSec
        // Nodes compare by host and port, so another URL on an already measured node is skipped.
        val testedNodes = slowSpeeds.keys.mapTo(LinkedHashSet()) { nodeOf(it) }
        speedSwitchTarget = untried.firstOrNull { nodeOf(it) !in testedNodes }
            ?.also(untried::remove)
            ?: run {
                settled = true
                // 无未测节点可换：若已测源中最快者至少快一倍，升一次档换它
                slowSpeeds.filterKeys { it != url }.maxByOrNull { it.value }
                    ?.takeIf { (_, speed) -> speed >= speedBytesPerSec * 2 }
                    ?.key
            }
        return speedSwitchTarget != null
    }

    /**
     * Throws when no target is pending, so call it only after leaveForSpeed returned true.
     */
    fun takeSpeedSwitchTarget(): String = speedSwitchTarget!!.also { speedSwitchTarget = null }

    /** 当前源失败后换用的下一个源，不改变 [settled]；未尝试候选用尽时取已测速最快的源 */
    fun afterFailure(url: String): String? {
        slowSpeeds.remove(url)
        return untried.removeFirstOrNull() ?: slowSpeeds.maxByOrNull { it.value }?.key
    }

    private fun nodeOf(url: String): String = url.toHttpUrl().let { "${it.host}:${it.port}" }
}
