package com.dorvinia.bilitools.data.model

/** A video's category name; offline marks a category the site no longer lists. */
data class MediaCategory(
    val name: String,
    val offline: Boolean,
)
