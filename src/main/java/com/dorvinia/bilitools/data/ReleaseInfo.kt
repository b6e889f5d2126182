/*
 * A published release of the app, with its APK when it has one.
 */
package com.dorvinia.bilitools.data

data class ReleaseInfo(
    val versionName: String,
    val tagName: String,
    val title: String?,
    val htmlUrl: String,
    val bodyMarkdown: String,
    val apkAsset: Asset?,
) {
    data class Asset(
        val name: String,
        val downloadUrl: String,
        val sizeBytes: Long,
    )
}
