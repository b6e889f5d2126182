/*
 * What an extra (non-media) download task does. [subtitleSelection] is the languages the user
 * picked; [subtitleTrackEmbedding] the ones this task itself handles.
 */
package com.dorvinia.bilitools.data.model

data class DownloadExtraTaskSpec(
    val operationKind: DownloadExtraTaskOperation,
    val subtitleSelection: SubtitleTrackEmbedding = SubtitleTrackEmbedding(emptyList()),
    val subtitleTrackEmbedding: SubtitleTrackEmbedding = subtitleSelection,
)
