/*
 * A parsed media and its parts: NFO fields, counts, uploader, thumbnails and query options.
 */
package com.dorvinia.bilitools.data.model

/**
 * What a link leads to. [id] is its public id (BV…, ep…, au…, cv…); [seasonId] is the collection
 * that a video belongs to, whose episodes collection mode lists.
 */
data class MediaInfo(
    val id: String,
    val type: MediaType,
    val title: String,
    val description: String,
    val coverUrl: String,
    val stat: MediaStat,
    val nfo: MediaNfo,
    val seasonId: Long? = null,
    val thumbs: List<MediaThumb> = emptyList(),
) {
    val collection: Boolean get() = seasonId != null
}

/** The facts an NFO file and the metadata sheet show. */
data class MediaNfo(
    val upper: MediaUpper?,
    val pubTime: Long? = null,
    val category: MediaCategory? = null,
    val tags: List<String> = emptyList(),
    val collectionTitle: String? = null,
)

data class MediaStat(
    val views: Long = 0,
    val likes: Long = 0,
    val coins: Long = 0,
    val favorites: Long = 0,
    val danmaku: Long = 0,
)

data class MediaUpper(
    val mid: Long,
    val name: String,
    val avatarUrl: String?,
    val followerCount: Long? = null,
)

/** An image that can be saved beside the media; [id] names what it is (cover, avatar, frame:…). */
data class MediaThumb(
    val id: String,
    val url: String,
)

data class MediaQueryOptions(
    val includeCollection: Boolean = true,
    val includePlaylist: Boolean = true,
)
