/*
 * Starts an APK update download by packing a release's details into an intent for
 * UpdateDownloadService and starting it in the foreground, and stores a version the user chose to
 * ignore. startDownload checks for an APK asset and a running download first, then reports the
 * outcome as an UpdateStartResult.
 */
package com.dorvinia.bilitools.update

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.dorvinia.bilitools.core.getAppContainer
import com.dorvinia.bilitools.data.ReleaseInfo

class AppUpdateManager(
    context: Context,
) {
    private val appContext = context.applicationContext
    /**
     * A getter, so the container is looked up again on each use.
     */
    private val gitHubRouteManager get() = appContext.getAppContainer().gitHubRouteManager

    fun startDownload(release: ReleaseInfo): UpdateStartResult {
        val asset = release.apkAsset ?: return UpdateStartResult.MissingAsset
        // Returns before any intent is sent, so a second download is not started.
        if (UpdateDownloadService.isDownloading) {
            return UpdateStartResult.AlreadyRunning
        }

        val intent = Intent(appContext, UpdateDownloadService::class.java).apply {
            action = UpdateDownloadService.ACTION_START
            putExtra("extra_version_name", release.versionName)
            putExtra("extra_tag_name", release.tagName)
            // A release with no title shows its tag name instead.
            putExtra("extra_release_title", release.title ?: release.tagName)
            putExtra("extra_release_url", release.htmlUrl)
            putExtra(
                "extra_apk_download_url",
                gitHubRouteManager.normalizeGitHubUrl(asset.downloadUrl),
            )
            putExtra("extra_apk_file_name", asset.name)
            putExtra("extra_apk_size_bytes", asset.sizeBytes)
        }

        // Any exception thrown while starting the service becomes Failed, with "Unknown error"
        // when it has no message.
        return runCatching {
            ContextCompat.startForegroundService(appContext, intent)
            UpdateStartResult.Started
        }.getOrElse { throwable ->
            UpdateStartResult.Failed(throwable.message ?: "Unknown error")
        }
    }

    fun ignoreRelease(versionName: String) {
        appContext.getAppContainer().settingsRepository.setIgnoredUpdateVersion(versionName)
    }
}
