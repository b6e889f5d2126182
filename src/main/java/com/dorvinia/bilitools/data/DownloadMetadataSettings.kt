package com.dorvinia.bilitools.data

/** Which tags go into a downloaded file when metadata is added. */
data class DownloadMetadataSettings(
    val embedCover: Boolean = true,
    val useUploaderAsArtist: Boolean = true,
    val useCollectionAsAlbum: Boolean = true,
)
