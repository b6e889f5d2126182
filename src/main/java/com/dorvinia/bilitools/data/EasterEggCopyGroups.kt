/*
 * The easter-egg lines in their groups: the stickers on a parse result, the mascot's lines and the
 * profile's.
 */
package com.dorvinia.bilitools.data

/** Stickers on a parse result. [vintage] takes the video's age in years. */
data class ResultEggCopy(
    val developer: String,
    val founder: String,
    val firstUpload: String,
    val treasure: String,
    val vintage: String,
    val fresh: String,
)

/** The About mascot's lines: by tap count, on long press and on drag. */
data class MascotEggCopy(
    val pokes: Map<Int, String>,
    val signal: String,
    val drag: String,
)

/** Lines beside the account's level, coins and follower count (keyed by the count reached). */
data class ProfileEggCopy(
    val levelMax: String,
    val levelSenior: String,
    val levelZero: String,
    val levelOther: String,
    val coins: String,
    val followers: Map<Long, String>,
)
