/*
 * Picks at most one easter egg for a parsed result from the uploader's mid, the item's aid and the
 * publish age measured against a clock the caller supplies. detect checks its rules in a fixed
 * order, so a match on an earlier rule hides any later one.
 */
package com.dorvinia.bilitools.ui.eggs

import com.dorvinia.bilitools.data.model.MediaInfo
import com.dorvinia.bilitools.data.model.MediaItem

/**
 * An easter egg found behind a parsed result. The uploader is read from the clicked item's
 * resolved upper, then the item's source mid, and finally the NFO's upper.
 */
sealed interface ResultEgg {
    /** The item is the work with aid [FIRST_UPLOAD_AID]. */
    data object FirstUpload : ResultEgg

    /** The item is the work with aid [TREASURE_AID]. */
    data object Treasure : ResultEgg

    /** The uploader is mid [FOUNDER_MID]. */
    data object Founder : ResultEgg

    /** Whoever made the app itself. */
    data object Developer : ResultEgg

    /** Published less than an hour ago. */
    data object Fresh : ResultEgg

    /** Published at least ten years ago; [years] is its age in whole years. */
    data class Vintage(val years: Int) : ResultEgg

    companion object {
        const val TREASURE_AID = 170001L
        const val FIRST_UPLOAD_AID = 2L

        const val FOUNDER_MID = 2L

        const val DEVELOPER_MID = 324042405L

        /** A year is 365.2425 days, the Gregorian mean. */
        private const val SECONDS_PER_YEAR = 31_556_952.0
        private const val VINTAGE_YEARS = 10

        private const val FRESH_SECONDS = 60 * 60L

        fun detect(
            info: MediaInfo,
            item: MediaItem?,
            nowEpochSeconds: Long,
        ): ResultEgg? {
            // Each step falls through on null, so an upper with no mid still tries sourceMid; with
            // no item, only the NFO's upper is used.
            val mid = (item?.resolvedUpper(info)?.mid ?: item?.sourceMid) ?: info.nfo.upper?.mid
            val aid = item?.aid

            return when {
                // Developer comes first and wins even over the aid checks.
                mid == DEVELOPER_MID -> Developer
                aid == TREASURE_AID -> Treasure
                aid == FIRST_UPLOAD_AID -> FirstUpload
                mid == FOUNDER_MID -> Founder
                // Age-based eggs need a positive publish time on the item.
                else -> item?.pubTime?.takeIf { it > 0L }?.let { pub ->
                    val age = nowEpochSeconds - pub
                    // Truncates toward zero: an age of 315,569,520 seconds gives 10, one second
                    // less gives 9.
                    val years = (age / SECONDS_PER_YEAR).toInt()
                    when {
                        years >= VINTAGE_YEARS -> Vintage(years)
                        // Covers ages 0 to 3,599 seconds; a future pubTime gives a negative age,
                        // so the result is null.
                        age in 0 until FRESH_SECONDS -> Fresh
                        else -> null
                    }
                }
            }
        }
    }
}
