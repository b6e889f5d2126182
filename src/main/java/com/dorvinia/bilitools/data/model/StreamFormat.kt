package com.dorvinia.bilitools.data.model

/** Dash: separate video and audio tracks. Progressive: one file holding both. */
enum class StreamFormat {
    Dash,
    Progressive,
}
