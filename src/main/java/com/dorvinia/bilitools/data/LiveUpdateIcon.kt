/*
 * The small icon of the live download notification.
 */
package com.dorvinia.bilitools.data

enum class LiveUpdateIcon {
    App,
    Download,
}
