/*
 * Asks the release server for the newest release and compares its version with the app's; a version
 * the user chose to ignore counts as up to date. [lastResult] keeps the latest answer.
 */
package com.dorvinia.bilitools.data

import android.content.Context
import com.squareup.moshi.Json
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class UpdateRepository(
    context: Context,
    private val client: OkHttpClient,
    private val serverBaseUrl: String,
    private val settingsRepository: SettingsRepository,
) {
    private val appContext = context.applicationContext
    private val adapter = Moshi.Builder().add(KotlinJsonAdapterFactory()).build().adapter(GitHubRelease::class.java)
    private val _lastResult = MutableStateFlow<UpdateCheckResult?>(null)
    val lastResult: StateFlow<UpdateCheckResult?> = _lastResult.asStateFlow()

    /**
     * Runs on the IO dispatcher because both the package lookup and the HTTP call block; every
     * outcome, failures included, is stored in lastResult before it is returned.
     */
    suspend fun checkForUpdate(): UpdateCheckResult = withContext(Dispatchers.IO) {
        // A null versionName becomes "", which compareVersions reads as 0, so any release with a
        // non-zero part counts as newer.
        val currentVersion = appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName.orEmpty()
        val result = try {
            val request = Request.Builder().url("$serverBaseUrl/repos/dorvinia/bilitools/releases/latest").build()
            // execute() blocks until the reply arrives; use closes the response even when the
            // block throws.
            val release = client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw java.io.IOException("HTTP ${response.code}")
                // A missing body or a body that decodes to null throws here, and the catch below
                // turns that into Failed.
                adapter.fromJson(response.body!!.source())!!.toReleaseInfo()
            }
            // A number-wise comparison, not a text one: "1.10.0" against "1.9.2" gives 10 > 9, so
            // it is newer. An equal, older or ignored release gives UpToDate.
            if (compareVersions(release.versionName, currentVersion) > 0 &&
                release.versionName != settingsRepository.settings.value.ignoredUpdateVersion
            ) {
                UpdateCheckResult.UpdateAvailable(release, currentVersion)
            } else {
                UpdateCheckResult.UpToDate
            }
        } catch (error: Exception) {
            // For example, a 404 reply becomes Failed("HTTP 404"); an exception with no message
            // falls back to its class name.
            UpdateCheckResult.Failed(error.message ?: error.javaClass.simpleName)
        }
        _lastResult.value = result
        result
    }

    internal data class GitHubRelease(
        @param:Json(name = "tag_name") val tagName: String,
        @param:Json(name = "name") val name: String?,
        @param:Json(name = "html_url") val htmlUrl: String,
        @param:Json(name = "body") val body: String?,
        @param:Json(name = "assets") val assets: List<GitHubAsset>,
    ) {
        /**
         * The "v" prefix is dropped, so tag "v2.1.0" gives "2.1.0" both for comparing and for
         * matching the ignored version; apkAsset is the first asset whose name ends in ".apk",
         * else null.
         */
        fun toReleaseInfo() = ReleaseInfo(
            versionName = tagName.removePrefix("v"),
            tagName = tagName,
            title = name,
            htmlUrl = htmlUrl,
            bodyMarkdown = body.orEmpty(),
            apkAsset = assets.firstOrNull { it.name.endsWith(".apk") }
                ?.let { ReleaseInfo.Asset(it.name, it.downloadUrl, it.size) },
        )
    }

    internal data class GitHubAsset(
        @param:Json(name = "name") val name: String,
        @param:Json(name = "browser_download_url") val downloadUrl: String,
        @param:Json(name = "size") val size: Long,
    )
}

/** Compares dotted version numbers part by part; a missing part counts as 0. */
internal fun compareVersions(a: String, b: String): Int {
    // A part that is not a whole number counts as 0, so "2.0-beta" reads as 2, 0.
    val left = a.split('.').map { it.toIntOrNull() ?: 0 }
    val right = b.split('.').map { it.toIntOrNull() ?: 0 }
    // Runs to the longer list and pads the shorter one with 0, so "1.2" and "1.2.0" compare equal.
    for (i in 0 until maxOf(left.size, right.size)) {
        val diff = left.getOrElse(i) { 0 }.compareTo(right.getOrElse(i) { 0 })
        // The first part that differs decides the sign; later parts are not looked at.
        if (diff != 0) return diff
    }
    return 0
}
