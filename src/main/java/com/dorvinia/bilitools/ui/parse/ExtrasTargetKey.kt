/*
 * Groups a media type and resource id, compared by value.
 */
package com.dorvinia.bilitools.ui.parse

import com.dorvinia.bilitools.data.model.MediaType

data class ExtrasTargetKey(
    val mediaType: MediaType,
    val resourceId: String
)
