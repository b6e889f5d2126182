/*
 * Holds one home-screen tip: its text, its mood, and an optional parse target.
 */
package com.dorvinia.bilitools.ui.eggs

internal data class HomeTip(
    val text: String,
    val mood: HomeTipMood = HomeTipMood.Normal,
    // Set on the rickroll tip: the video id to parse.
    val parseTarget: String? = null,
)
