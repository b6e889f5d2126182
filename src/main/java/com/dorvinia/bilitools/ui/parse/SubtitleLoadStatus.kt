/*
 * Marks a subtitle load as in progress, finished, or failed.
 */
package com.dorvinia.bilitools.ui.parse

enum class SubtitleLoadStatus {
    Loading,
    Ready,
    Failed,
}
