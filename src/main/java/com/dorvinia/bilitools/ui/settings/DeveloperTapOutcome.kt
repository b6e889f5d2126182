/*
 * Lists the results DeveloperOptionsTapCounter.tap can return for a tap, so callers can match
 * every case in an exhaustive when.
 */
package com.dorvinia.bilitools.ui.settings

sealed interface DeveloperTapOutcome {
    /** First taps of the run, before any hint is shown. */
    data object None : DeveloperTapOutcome

    /** From the third tap on, the number of taps still needed to unlock. */
    data class StepsAway(val steps: Int) : DeveloperTapOutcome

    /** Enough taps in a row; developer options unlock. */
    data object Unlocked : DeveloperTapOutcome

    /** Developer options were already on; the tap is not counted. */
    data object AlreadyEnabled : DeveloperTapOutcome
}
