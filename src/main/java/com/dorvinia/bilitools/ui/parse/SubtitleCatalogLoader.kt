/*
 * Builds a subtitle-language catalog from a list of sources and publishes progress snapshots while
 * it works. It has two phases, each limited to three concurrent calls. First, every source is
 * turned into distinct aid/cid targets, optionally expanded into several pages. Then subtitles are
 * fetched for each target that is not already cached. Both the cache and the target lists shared
 * across loads are guarded by one lock and tagged with a generation counter, so that clear() makes
 * every load already in flight stop writing to the caches and stop publishing.
 */
package com.dorvinia.bilitools.ui.parse

import com.dorvinia.bilitools.core.AppLog
import com.dorvinia.bilitools.data.model.MediaItem
import com.dorvinia.bilitools.data.model.SubtitleInfo
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal class SubtitleCatalogLoader(
    private val resolve: suspend (MediaItem) -> MediaItem,
    private val expand: suspend (MediaItem) -> List<MediaItem>,
    private val fetch: suspend (SubtitleTarget) -> List<SubtitleInfo>,
) {
    /**
     * Guards the two caches and the generation counter, and also serializes every publish
     * callback.
     */
    private val lock = Any()
    /**
     * Subtitles fetched per target; these survive across loads until clear().
     */
    private val cache = LinkedHashMap<SubtitleTarget, List<SubtitleInfo>>()
    /**
     * Resolved target lists per source key, which let a repeated load skip expand and resolve.
     */
    private val resolvedSources = LinkedHashMap<SubtitleCatalogSourceKey, List<SubtitleTarget>>()
    private var generation = 0

    fun clear() {
        synchronized(lock) {
            // Bumping the counter makes running loads see a mismatch, so they skip cache writes
            // and publishing.
            generation++
            cache.clear()
            resolvedSources.clear()
        }
    }

    suspend fun load(
        sources: List<SubtitleCatalogSource>,
        publish: (SubtitleCatalog) -> Unit,
    ) = coroutineScope {
        val semaphore = Semaphore(3)
        // Snapshot of the generation at start; every later cache write and publish is checked
        // against it.
        val loadGeneration = synchronized(lock) { generation }
        // A load started before the last clear() must not publish anything.
        fun publishCurrent(catalog: SubtitleCatalog) {
            synchronized(lock) {
                if (generation == loadGeneration) publish(catalog)
            }
        }

        // Publishes an empty catalog right away so the caller can show the source count before any
        // network work.
        publishCurrent(SubtitleCatalog(totalSources = sources.size))
        val resolved = sources.map { source ->
            async {
                semaphore.withPermit {
                    try {
                        // A source resolved in this generation returns its cached targets
                        // immediately.
                        synchronized(lock) { resolvedSources[source.key] }?.let {
                            return@withPermit it
                        }
                        val roots = if (source.expandPages) {
                            expand(source.item)
                        } else {
                            listOf(source.item)
                        }
                        // A root missing aid or cid throws here, and the whole source then counts
                        // as unresolved.
                        roots.map { root ->
                            val target = resolve(root)
                            SubtitleTarget(
                                aid = requireNotNull(target.aid) { "Subtitle source is missing aid" },
                                cid = requireNotNull(target.cid) { "Subtitle source is missing cid" },
                            )
                        }.distinct().also { targets ->
                            ensureActive()
                            synchronized(lock) {
                                if (generation == loadGeneration) {
                                    resolvedSources[source.key] = targets
                                }
                            }
                        }
                    } catch (cancelled: CancellationException) {
                        // Rethrown so that cancellation is never logged or counted as a failed
                        // source.
                        throw cancelled
                    } catch (error: Exception) {
                        AppLog.w("SubtitleChoices", "[subtitle] source resolution failed", error)
                        ensureActive()
                        // Null marks an unresolved source; it is counted once as completed and
                        // failed rather than dropped.
                        null
                    }
                }
            }
        }.awaitAll()

        ensureActive()

        // Sources that share pages collapse here, so each aid/cid pair is fetched once.
        val targets = resolved.filterNotNull().flatten().distinct()
        val unresolved = resolved.count { it == null }
        val failed = mutableSetOf<SubtitleTarget>()
        val results = mutableMapOf<SubtitleTarget, List<SubtitleInfo>>()

        fun report() {
            // Uses only targets that have results, in target order. For example, if two targets
            // both offer one language and a third lacks it, that language's count is 2.
            val reported = targets.mapNotNull { results[it] }
            val catalog = SubtitleCatalog(
                options = reported.flatten().distinctBy { it.lan },
                resolvedVideoCounts = reported.flatMap { videoSubtitles ->
                    videoSubtitles.map { it.lan }.distinct()
                }.groupingBy { it }.eachCount(),
                totalSources = targets.size + unresolved,
                completedSources = results.size + failed.size + unresolved,
                failedSources = failed.size + unresolved,
            )
            publishCurrent(catalog)
        }

        // Cached hits are applied and reported under the lock before any fetch starts.
        synchronized(lock) {
            targets.forEach { target ->
                cache[target]?.let { results[target] = it }
            }
            report()
        }

        // Only targets with no cached result are fetched.
        targets.filterNot(results::containsKey).map { target ->
            async {
                semaphore.withPermit {
                    try {
                        val subtitles = fetch(target)
                        ensureActive()
                        synchronized(lock) {
                            if (generation == loadGeneration) {
                                cache[target] = subtitles
                            }
                            // The result is kept for this load's report even when the generation
                            // changed, although publishCurrent will then drop it.
                            results[target] = subtitles
                            report()
                        }
                    } catch (cancelled: CancellationException) {
                        throw cancelled
                    } catch (error: Exception) {
                        AppLog.w(
                            "SubtitleChoices",
                            "[subtitle] catalog failed aid=${target.aid} cid=${target.cid}",
                            error,
                        )
                        ensureActive()
                        synchronized(lock) {
                            // A failed target still advances completedSources, so progress always
                            // reaches totalSources.
                            failed += target
                            report()
                        }
                    }
                }
            }
        }.awaitAll()
    }
}
