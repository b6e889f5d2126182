/*
 * Dash: separate video and audio tracks. Progressive: one file holding both.
 */
package com.dorvinia.bilitools.data.model

enum class StreamFormat {
    Dash,
    Progressive,
}
