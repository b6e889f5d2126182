/*
 * Identifies the two sections of the downloads list, each of which orders its groups in its own
 * way.
 */
package com.dorvinia.bilitools.ui.downloads

/** The two sections a download can be listed in. */
enum class DownloadSectionType {
    Downloading,
    Downloaded,
}
