/*
 * Date checks that read only the LocalDateTime passed in, so callers can test them with fixed
 * times.
 */
package com.dorvinia.bilitools.ui.eggs

import java.time.LocalDateTime
import java.util.Locale

internal object EggCalendar {
    private const val APP_BIRTH_YEAR = 2026
    private const val APP_BIRTH_MONTH = 2
    private const val APP_BIRTH_DAY = 4

    fun isAprilFools(now: LocalDateTime): Boolean {
        return now.monthValue == 4 && now.dayOfMonth == 1
    }

    fun isLateNight(now: LocalDateTime): Boolean {
        // Covers hours 1 through 4 inclusive, meaning 01:00 to 04:59; the midnight hour 0 is
        // excluded.
        return now.hour in 1..4
    }

    fun dateKey(now: LocalDateTime): String {
        return "%02d-%02d".format(Locale.ROOT, now.monthValue, now.dayOfMonth)
    }

    /**
     * Returns null on every other day and in the birth year itself. Two years after
     * APP_BIRTH_YEAR, on the birth month and day, it returns 2.
     */
    fun appBirthdayAge(now: LocalDateTime): Int? {
        val age = now.year - APP_BIRTH_YEAR
        return age.takeIf {
            it > 0 && now.monthValue == APP_BIRTH_MONTH && now.dayOfMonth == APP_BIRTH_DAY
        }
    }
}
