/*
 * The subtitle languages that a task handles, in order.
 */
package com.dorvinia.bilitools.data.model

data class SubtitleTrackEmbedding(val languages: List<String>)
