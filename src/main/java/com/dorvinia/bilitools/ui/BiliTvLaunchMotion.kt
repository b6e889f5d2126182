/*
 * Easing of the mascot's motion.
 */
package com.dorvinia.bilitools.ui

internal object BiliTvLaunchMotion {
    private const val OVERSHOOT = 1.70158f

    /** Runs past the end by about a tenth, then settles back on it (0 at 0, 1 at 1). */
    fun settleOvershoot(fraction: Float): Float {
        val t = fraction - 1f
        return 1f + (OVERSHOOT + 1f) * t * t * t + OVERSHOOT * t * t
    }
}
