package com.dorvinia.bilitools.data

/** The small icon of the live download notification. */
enum class LiveUpdateIcon {
    App,
    Download,
}
