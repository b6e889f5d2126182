/*
 * Turns timed taps into unlock progress. A run of taps no more than 1.5 seconds apart counts up,
 * and a longer gap starts a new run at one.
 */
package com.dorvinia.bilitools.ui.settings

/**
 * Counts quick consecutive taps. After [TAPS_TO_UNLOCK] taps it reports
 * [DeveloperTapOutcome.Unlocked]; from the third tap on it reports how many taps remain.
 */
class DeveloperOptionsTapCounter {
    private var taps = 0
    /**
     * Long.MIN_VALUE marks that there was no earlier tap, so now - lastTapAt is never computed
     * against it.
     */
    private var lastTapAt = Long.MIN_VALUE

    fun tap(now: Long, alreadyEnabled: Boolean): DeveloperTapOutcome {
        if (alreadyEnabled) return DeveloperTapOutcome.AlreadyEnabled
        // For example, taps at 0, 1000 and 2500 ms count 1, 2, 3, because a 1500 ms gap still
        // counts, so the third tap returns StepsAway(4).
        taps = if (lastTapAt != Long.MIN_VALUE && now - lastTapAt <= TAP_GAP_MILLIS) taps + 1 else 1
        lastTapAt = now
        return when {
            taps >= TAPS_TO_UNLOCK -> {
                taps = 0 // start over once unlocked
                DeveloperTapOutcome.Unlocked
            }
            taps >= FIRST_HINT_TAP -> DeveloperTapOutcome.StepsAway(TAPS_TO_UNLOCK - taps)
            else -> DeveloperTapOutcome.None
        }
    }

    companion object {
        const val TAPS_TO_UNLOCK = 7
        private const val FIRST_HINT_TAP = 3
        private const val TAP_GAP_MILLIS = 1_500L
    }
}
