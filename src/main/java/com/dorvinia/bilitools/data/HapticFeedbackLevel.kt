package com.dorvinia.bilitools.data

/** Off: none. Light: only long presses, rejections and toggles. Full: every haptic. */
enum class HapticFeedbackLevel {
    Off,
    Light,
    Full,
}
