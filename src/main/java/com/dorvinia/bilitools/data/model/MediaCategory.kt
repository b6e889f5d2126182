/*
 * A video's category name; offline marks a category the site no longer lists.
 */
package com.dorvinia.bilitools.data.model

data class MediaCategory(
    val name: String,
    val offline: Boolean,
)
