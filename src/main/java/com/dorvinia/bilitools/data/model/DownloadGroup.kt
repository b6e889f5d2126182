/*
 * The download records: a queued group, its tasks, and the settings that it was queued with.
 */
package com.dorvinia.bilitools.data.model

/** One queued batch: a media's chosen items and extras, downloaded together. */
data class DownloadGroup(
    val id: Long,
    val title: String,
    val subtitle: String?,
    val coverUrl: String?,
    val tasks: List<DownloadItem>,
    val createdAt: Long,
)

/**
 * One file to download: a media stream pick (no [extra]) or an extra. [relativePath] is under the
 * download folder; [sourceUrls] are known URLs, best first; [text] is content already at hand;
 * [outputPath] is the file written, and [outputPaths] every file the task wrote, that one first (a
 * record saved with only [outputPath] has just that one).
 */
data class DownloadItem(
    val id: Long,
    val title: String,
    val relativePath: String,
    val media: MediaItem? = null,
    val outputType: OutputType? = null,
    val resolutionId: Int? = null,
    val codec: VideoCodec? = null,
    val audioId: Int? = null,
    val extra: DownloadExtraTaskSpec? = null,
    val sourceUrls: List<String> = emptyList(),
    val text: String? = null,
    val status: DownloadStatus = DownloadStatus.Pending,
    val progressIndeterminate: Boolean = false,
    val bytesDone: Long = 0,
    val bytesTotal: Long? = null,
    val userPaused: Boolean = false,
    val error: String? = null,
    val outputPath: String? = null,
    val outputPaths: List<String> = listOfNotNull(outputPath),
)

/** What the parse screen hands the download queue: its groups, and the items it could not prepare. */
data class DownloadSubmitConfig(
    val groups: List<DownloadGroup>,
    val failedItems: Int = 0,
)
