/*
 * Pairs a mid with its follower count, which may be null.
 */
package com.dorvinia.bilitools.ui.parse

internal data class DisplayedUpperFollowerTarget(
    val mid: Long,
    val followerCount: Long?,
)
