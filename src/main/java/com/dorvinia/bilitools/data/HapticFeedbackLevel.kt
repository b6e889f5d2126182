/*
 * Off: none. Light: only long presses, rejections and toggles. Full: every haptic.
 */
package com.dorvinia.bilitools.data

enum class HapticFeedbackLevel {
    Off,
    Light,
    Full,
}
