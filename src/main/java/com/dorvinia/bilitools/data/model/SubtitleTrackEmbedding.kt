package com.dorvinia.bilitools.data.model

/** The subtitle languages that a task handles, in order. */
data class SubtitleTrackEmbedding(val languages: List<String>)
