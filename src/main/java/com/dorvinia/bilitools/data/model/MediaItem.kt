/*
 * A media's downloadable entries, with their metadata and video parts.
 */
package com.dorvinia.bilitools.data.model

/** One downloadable entry of a media: a page, an episode, a track or an article. */
data class MediaItem(
    val type: MediaType,
    val index: Int,
    val title: String,
    val url: String,
    val bvid: String? = null,
    val aid: Long? = null,
    val cid: Long? = null,
    val epid: Long? = null,
    val ssid: Long? = null,
    val sid: Long? = null,
    val cvid: Long? = null,
    val opid: String? = null,
    val coverUrl: String? = null,
    val duration: Int? = null,
    val pubTime: Long? = null,
    val sourceMid: Long? = null,
    val upper: MediaUpper? = null,
    val metadata: MediaItemMetadata = MediaItemMetadata(),
) {
    /** The item's own uploader, else the media's. */
    fun resolvedUpper(info: MediaInfo): MediaUpper? = upper ?: info.nfo.upper
}

/**
 * [presentationDetailsComplete] is false for a collection episode known only by its listing;
 * [videoParts] are an episode video's own pages.
 */
data class MediaItemMetadata(
    val presentationDetailsComplete: Boolean = true,
    val videoParts: List<VideoPart> = emptyList(),
)

data class VideoPart(
    val cid: Long,
    val page: Int,
    val title: String,
    val duration: Int,
)
