/*
 * Holds the home screen's current tip as Compose state, and every change goes through show, which
 * also bumps serial so a repeated tip still registers as new. The opening tip is asked of the
 * picker once, at construction, with the clock's time and the optional milestone. showNext asks
 * the picker for another tip. interceptParse watches parse inputs: it counts blank ones toward a
 * puzzled line and swallows cheers words with a cheers tip.
 */
package com.dorvinia.bilitools.ui.eggs

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dorvinia.bilitools.data.EasterEggCopy
import com.dorvinia.bilitools.data.EggMilestone
import java.time.LocalDateTime

/**
 * The home screen's tip + easter-egg plumbing.
 */
internal class HomeTipController(
    private val copy: EasterEggCopy,
    private val picker: HomeTipPicker,
    private val clock: () -> LocalDateTime,
    milestone: EggMilestone?,
) {
    var tip: HomeTip by mutableStateOf(picker.opening(clock(), milestone))
        private set

    /** Bumps on every change of [tip], even when the same tip is shown again. */
    var serial by mutableIntStateOf(0)
        private set

    /**
     * Counts consecutive blank parse inputs; any non-blank input resets it to zero.
     */
    private var blankParseStreak = 0

    /** Reveals a fresh tip, avoiding the one on screen. */
    fun showNext() = show(picker.next(clock(), tip))

    /**
     * Watches the parse gestures. Returns `true` when one should be swallowed, which is only
     * for a cheers word. A blank input earns a puzzled line once [AIR_PARSE_STREAK] pile up
     * in a row.
     */
    fun interceptParse(input: String): Boolean {
        // Trimming and lowercasing lets " Cheers " match the set, and makes whitespace-only input
        // count as blank.
        val trimmed = input.trim().lowercase()
        if (trimmed.isEmpty()) {
            blankParseStreak++
            if (blankParseStreak >= AIR_PARSE_STREAK) {
                // Reset before showing, so with a streak of 5, ten blanks in a row show the
                // puzzled line twice.
                blankParseStreak = 0
                show(HomeTip(copy.parseAir, HomeTipMood.Puzzled))
            }
            return false
        }
        blankParseStreak = 0
        if (trimmed !in CHEERS_WORDS) return false
        show(HomeTip(copy.cheers, HomeTipMood.Cheers))
        return true
    }

    private fun show(next: HomeTip) {
        tip = next
        serial++
    }

    companion object {
        const val AIR_PARSE_STREAK = 5
        const val AUTO_ROTATE_MILLIS = 30_000L
        private val CHEERS_WORDS = setOf("干杯", "乾杯", "cheers", "2233")
    }
}
