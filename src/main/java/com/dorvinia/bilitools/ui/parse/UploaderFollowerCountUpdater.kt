/*
 * Gets the displayed uploader's follower count into the shared cache and into state. A count
 * already carried by the target is only cached. Otherwise a cached value is applied, and failing
 * that the count is fetched on the IO dispatcher, where errors other than cancellation are logged
 * and the update is skipped.
 */
package com.dorvinia.bilitools.ui.parse

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class UploaderFollowerCountUpdater(
    private val model: ParseViewModel
) {
    suspend fun update(uploader: DisplayedUpperFollowerTarget?) {
        if (uploader == null || uploader.mid <= 0L) {
            return
        }
        val resolvedCount = uploader.followerCount
        if (resolvedCount != null) {
            model.upperFollowerCache[uploader.mid] = resolvedCount
            return
        }

        val cachedCount = model.upperFollowerCache[uploader.mid]
        if (cachedCount != null) {
            model.applyUpperFollowerCount(uploader.mid, cachedCount)
            return
        }

        val followers = withContext(Dispatchers.IO) {
            runCatching { model.mediaRepository.getUpperFollowerCount(uploader.mid) }
                .onFailure {
                    // Rethrowing cancellation lets the coroutine stop instead of being logged as a
                    // failed fetch.
                    if (it is CancellationException) throw it
                    model.logFailure("uploader-followers", it)
                }
                .getOrNull()
        } ?: return
        model.upperFollowerCache[uploader.mid] = followers
        model.applyUpperFollowerCount(uploader.mid, followers)
    }
}
