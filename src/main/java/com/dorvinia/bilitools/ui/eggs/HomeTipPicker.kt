/*
 * Chooses home-screen tips from the EasterEggCopy pools, with time-dependent branches decided by
 * EggCalendar checks on the time passed in. opening walks a fixed priority and falls back to next.
 * next builds the pool for that moment and avoids repeating the visible text. All randomness goes
 * through the injected Random, so a seeded one makes the picks repeatable.
 */
package com.dorvinia.bilitools.ui.eggs

import com.dorvinia.bilitools.data.EasterEggCopy
import com.dorvinia.bilitools.data.EggMilestone
import java.time.LocalDateTime
import kotlin.random.Random

/**
 * Tip selection: the opening pick, rotation, the late-night share, the April-Fools pool and
 * not repeating the visible tip.
 */
internal class HomeTipPicker(
    private val copy: EasterEggCopy,
    private val random: Random = Random.Default,
) {
    /**
     * The tip to open the home screen with, by priority: milestone, April Fools,
     * app birthday, date tip, late night, then a random ordinary tip.
     */
    fun opening(now: LocalDateTime, milestone: EggMilestone?): HomeTip {
        // A null milestone, or a milestone without its own text, falls through to the later
        // checks.
        milestone?.let(copy::milestone)?.let { return HomeTip(it, HomeTipMood.Celebrate) }
        // On April Fools the opening comes from the Fools pool via next, so birthday, date and
        // late-night tips are skipped that day.
        if (EggCalendar.isAprilFools(now)) return next(now, current = null)
        EggCalendar.appBirthdayAge(now)?.let { age ->
            return HomeTip(copy.appBirthday.formatEggCopy(age), HomeTipMood.Celebrate)
        }
        copy.dateTips[EggCalendar.dateKey(now)]?.let { return HomeTip(it, HomeTipMood.Celebrate) }
        if (EggCalendar.isLateNight(now)) {
            // Unlike next, the opening always takes a sleepy tip at late night, with no
            // LATE_NIGHT_SHARE roll.
            return HomeTip(copy.lateNightTips.random(random), HomeTipMood.Sleepy)
        }
        return next(now, current = null)
    }

    /**
     * A pick from the active pool, preferring one whose text differs from [current].
     * April Fools uses its own pool; late night picks the sleepy pool with chance
     * [LATE_NIGHT_SHARE], otherwise ordinary tips plus the rickroll.
     */
    fun next(now: LocalDateTime, current: HomeTip?): HomeTip {
        val pool: List<HomeTip> = when {
            EggCalendar.isAprilFools(now) ->
                copy.aprilFoolsTips.map { HomeTip(it, HomeTipMood.Fools) }
            // nextFloat lies in [0, 1), so with a share of 0.4 about four late-night picks in ten
            // are sleepy. Because && short-circuits, the roll is only drawn at late night.
            EggCalendar.isLateNight(now) && random.nextFloat() < LATE_NIGHT_SHARE ->
                copy.lateNightTips.map { HomeTip(it, HomeTipMood.Sleepy) }
            else -> copy.tips.map(::HomeTip) + rickroll()
        }
        // With current null every tip passes the filter. If every entry shares the current text,
        // fresh is empty and the whole pool is used, so the same tip can return.
        val fresh = pool.filter { it.text != current?.text }
        return (fresh.ifEmpty { pool }).random(random)
    }

    // The rickroll tip, carrying the video id to parse.
    private fun rickroll(): HomeTip =
        HomeTip(copy.rickrollTip, parseTarget = "BV1GJ411x7h7")

    companion object {
        const val LATE_NIGHT_SHARE = 0.4f
    }
}
