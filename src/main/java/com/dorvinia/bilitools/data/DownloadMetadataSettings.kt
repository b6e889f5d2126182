/*
 * Which tags go into a downloaded file when metadata is added.
 */
package com.dorvinia.bilitools.data

data class DownloadMetadataSettings(
    val embedCover: Boolean = true,
    val useUploaderAsArtist: Boolean = true,
    val useCollectionAsAlbum: Boolean = true,
)
