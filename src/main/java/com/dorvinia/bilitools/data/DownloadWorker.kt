/*
 * The download worker, which runs the queued tasks and writes their streams and extras to files.
 */
package com.dorvinia.bilitools.data

import com.dorvinia.bilitools.core.AppLog
import com.dorvinia.bilitools.data.model.DownloadExtraTaskOperation
import com.dorvinia.bilitools.data.model.DownloadItem
import com.dorvinia.bilitools.data.model.DownloadStatus
import com.dorvinia.bilitools.data.model.OutputType
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Runs the queued download tasks, at most maxConcurrentDownloads at a time. A media task asks for
 * fresh play URLs and picks the same streams again (selectRetry*), then writes each stream from
 * its sources in DownloadSourceRotation's order, resuming a partial file; an audio-and-video task
 * keeps its two DASH tracks as two files, as no muxer is at hand. Extras write their text or fetch
 * their file. Progress and speed are in [transfers]; records are in DownloadRepository.
 */
class DownloadWorker(
    private val repository: DownloadRepository,
    private val media: () -> MediaRepository,
    private val client: OkHttpClient,
    private val settingsRepository: SettingsRepository,
    private val easterEggRepository: EasterEggRepository,
    private val root: () -> File,
    private val scope: CoroutineScope,
) {
    /** A running task's bytes so far, its size where known, and its speed. */
    data class Transfer(val bytesDone: Long, val bytesTotal: Long?, val speedBytesPerSec: Long)

    /**
     * Keyed by task id. copy writes an entry after every buffer it reads, and run's finally
     * removes it, so a task that has finished, failed or been cancelled has no entry.
     */
    private val _transfers = MutableStateFlow<Map<Long, Transfer>>(emptyMap())
    val transfers: StateFlow<Map<Long, Transfer>> = _transfers.asStateFlow()
    /**
     * The launched job of each task that holds a slot. It is only read or changed under [lock],
     * and its size counts against the limit in schedule.
     */
    private val jobs = mutableMapOf<Long, Job>()
    private val lock = Mutex()

    /**
     * ensureLoaded runs first so that the first schedule sees the saved records rather than the
     * empty starting list. Both inputs are StateFlows, so combine emits at once and then again on
     * every record or settings change; raising maxConcurrentDownloads can therefore start more
     * tasks straight away.
     */
    fun start() {
        scope.launch {
            repository.ensureLoaded()
            combine(repository.groups, settingsRepository.settings) { _, _ -> }.collect { schedule() }
        }
    }

    /** Pauses the tasks that are still to run or running; they keep their partial files. */
    suspend fun pause(ids: Set<Long>) = stopAnd(ids) { if (it.status in WORKING) it.copy(status = DownloadStatus.Paused, userPaused = true) else it }

    /**
     * Only Paused tasks become Pending again, and userPaused is cleared. The record update makes
     * the groups flow emit, which reaches schedule through start.
     */
    suspend fun resume(ids: Set<Long>) = change(ids) {
        if (it.status == DownloadStatus.Paused) it.copy(status = DownloadStatus.Pending, userPaused = false) else it
    }

    /**
     * Only Failed tasks go back to Pending, with their error cleared. When run starts them again,
     * it deletes the files their earlier run finished, but it leaves the part files, so fetching
     * resumes from them.
     */
    suspend fun retry(ids: Set<Long>) = change(ids) {
        if (it.status == DownloadStatus.Failed) it.copy(status = DownloadStatus.Pending, error = null) else it
    }

    /** Removes the groups' records, and with [deleteFiles] the files they wrote. */
    suspend fun delete(groupIds: Set<Long>, deleteFiles: Boolean) {
        // The groups are read before anything is cancelled, so their tasks are known even though
        // the records are removed last.
        val groups = repository.groups.value.filter { it.id in groupIds }
        // Each job is removed before it is cancelled, which frees its slot at once. Its completion
        // handler then finds that jobs no longer holds that job, so it only calls schedule.
        lock.withLock { groups.flatMap { it.tasks }.forEach { jobs.remove(it.id)?.cancel() } }
        if (deleteFiles) deleteFilesOf(groups.flatMap { it.tasks })
        // Removing the records makes the groups flow emit, which runs schedule again.
        repository.update { all -> all.filterNot { it.id in groupIds } }
    }

    /** Removes single tasks, their files with [deleteFiles], and groups left empty. */
    suspend fun deleteTasks(ids: Set<Long>, deleteFiles: Boolean) {
        lock.withLock { ids.forEach { jobs.remove(it)?.cancel() } }
        // Tasks are looked up by id across every group; an id with no record adds nothing.
        val tasks = repository.groups.value.flatMap { it.tasks }.filter { it.id in ids }
        if (deleteFiles) deleteFilesOf(tasks)
        // A group whose tasks were all removed is dropped as well.
        repository.update { groups ->
            groups.map { g -> g.copy(tasks = g.tasks.filterNot { it.id in ids }) }.filter { it.tasks.isNotEmpty() }
        }
    }

    /** Deletes each file that [tasks] recorded, and the part file of each file that they write. */
    private suspend fun deleteFilesOf(tasks: List<DownloadItem>) = withContext(Dispatchers.IO) {
        // Files are only deleted here and never created. File.delete returns false for a missing
        // file, so paths that no longer exist are passed over.
        tasks.forEach { task ->
            val target = File(root(), task.relativePath)
            // Only a media task that writes AudioVideo has a second track beside its target. For
            // example, "a/b.mp4" gives "a/b.m4a", so "a/b.m4a.part" is deleted too. For any other
            // task this is null, and listOfNotNull drops it.
            val audio = audioBeside(target).takeIf { task.extra == null && task.outputType == OutputType.AudioVideo }
            (task.outputPaths.map(::File) + listOfNotNull(target, audio).map { File(it.path + ".part") }).forEach(File::delete)
        }
    }

    /**
     * Applies [transform] to every task whose id is in [ids], in whichever group it sits; other
     * tasks are left unchanged.
     */
    private suspend fun change(ids: Set<Long>, transform: (DownloadItem) -> DownloadItem) =
        repository.update { groups -> groups.map { g -> g.copy(tasks = g.tasks.map { if (it.id in ids) transform(it) else it }) } }

    /**
     * The jobs are cancelled under [lock] before the records change. run rethrows
     * CancellationException, so a stopped task is not marked Failed.
     */
    private suspend fun stopAnd(ids: Set<Long>, transform: (DownloadItem) -> DownloadItem) {
        lock.withLock { ids.forEach { jobs.remove(it)?.cancel() } }
        change(ids, transform)
    }

    /**
     * Launches Pending tasks that have no job yet, in record order, until the limit is reached.
     * For example, with a limit of 3, one job running and five tasks Pending, two are launched.
     * The coerceAtLeast(0) covers jobs outnumbering a limit that has since been lowered.
     */
    private suspend fun schedule(): Unit = lock.withLock {
        // A zero or negative setting still lets one download run.
        val limit = settingsRepository.settings.value.maxConcurrentDownloads.coerceAtLeast(1)
        repository.groups.value.flatMap { it.tasks }
            .filter { it.status == DownloadStatus.Pending && it.id !in jobs }
            .take((limit - jobs.size).coerceAtLeast(0))
            .forEach { task ->
                val job = scope.launch(Dispatchers.IO) { run(task) }
                // The job is recorded inside the same locked pass, so a later pass does not launch
                // the same task twice.
                jobs[task.id] = job
                // The completion handler cannot suspend, so it launches a coroutine to take the
                // lock. The identity check keeps a newer job for the same id, such as one started
                // after a resume, from being removed.
                job.invokeOnCompletion {
                    scope.launch {
                        lock.withLock { if (jobs[task.id] === job) jobs.remove(task.id) }
                        // This is called after withLock returns, because Mutex is not reentrant
                        // and schedule takes the lock itself. Each finished job thus frees its
                        // slot for the next Pending task.
                        schedule()
                    }
                }
            }
    }

    private suspend fun run(task: DownloadItem) {
        // A task that runs again writes its files anew, so the ones that an earlier run finished make way.
        withContext(Dispatchers.IO) { task.outputPaths.forEach { File(it).delete() } }
        // outputPaths starts empty because fetch appends each file as it completes.
        repository.updateTask(task.id) { it.copy(status = DownloadStatus.Running, error = null, outputPaths = emptyList()) }
        try {
            // An extra gives one file; a media task gives one or two.
            val outputs = if (task.extra == null) downloadMedia(task) else listOf(downloadExtra(task))
            // The size that is recorded is the sum of the finished files' lengths, not the count
            // that copy kept.
            val bytes = outputs.sumOf { it.length() }
            repository.updateTask(task.id) {
                // outputPath is the first file: the video, or the audio for AudioOnly. For
                // AudioVideo, outputPaths holds the video and then the audio.
                it.copy(status = DownloadStatus.Success, bytesDone = bytes, bytesTotal = bytes, outputPath = outputs.first().path, outputPaths = outputs.map(File::getPath))
            }
        } catch (cancelled: CancellationException) {
            // Rethrowing keeps a pause, delete or shutdown from being recorded as a failure.
            throw cancelled
        } catch (error: Exception) {
            AppLog.w(TAG, "[download] ${task.title} failed", error)
            // When an exception has no message, its class's simple name stands in as the error.
            repository.updateTask(task.id) { it.copy(status = DownloadStatus.Failed, error = error.message ?: error.javaClass.simpleName) }
        } finally {
            // This runs on success, failure and cancellation alike.
            _transfers.update { it - task.id }
        }
    }

    private suspend fun downloadMedia(task: DownloadItem): List<File> {
        // run only sends tasks without an extra here, and these must carry their media.
        val item = task.media ?: throw IOException("No media")
        // A .nomedia file keeps the gallery from listing the download folder.
        File(root(), ".nomedia").let { marker ->
            if (settingsRepository.settings.value.hideDownloadedVideosInSystemAlbum) {
                // createNewFile leaves an existing marker as it is.
                withContext(Dispatchers.IO) { marker.parentFile?.mkdirs(); marker.createNewFile() }
            } else {
                // With the setting off, the marker is removed so that the folder is listed again.
                marker.delete()
            }
        }
        // Play URLs are requested afresh on every run, since each run chooses its streams from
        // this new list.
        val (videos, audios) = media().playUrl(item)
        // The saved audioId is matched first. Otherwise, or when nothing matches, the stream with
        // the highest bandwidth is taken, with a missing bandwidth counted as 0; for example,
        // among 132000, 64000 and null, the first wins.
        val audio = task.audioId?.let { selectRetryAudioStream(audios, it) } ?: audios.maxByOrNull { it.bandwidth ?: 0L }
        // Every task's file lies under root at its relativePath.
        val target = File(root(), task.relativePath)
        val written = when (task.outputType) {
            // An AudioOnly task writes its audio to the target itself, not beside it.
            OutputType.AudioOnly -> listOf(fetch(task.id, audio ?: throw IOException("No audio stream"), target))
            else -> {
                // The stream is matched on the saved resolution and codec, and the first listed
                // stream is the fallback.
                val video = task.resolutionId?.let { selectRetryVideoStream(videos, it, task.codec) } ?: videos.firstOrNull()
                    ?: throw IOException("No video stream")
                // The video is always written. The audio follows only for AudioVideo and only when
                // a stream exists, so other output types skip it even when one was chosen.
                listOfNotNull(
                    fetch(task.id, video.url, video.backupUrls, target),
                    audio?.takeIf { task.outputType == OutputType.AudioVideo }?.let {
                        // The audio goes to the .m4a file beside the video.
                        fetch(task.id, it, audioBeside(target))
                    },
                )
            }
        }
        // This counts only finished media files; extras are not counted.
        easterEggRepository.recordMediaDownloaded(written.sumOf { it.length() })
        return written
    }

    /**
     * Passes an audio stream's URL and its backups on to the general fetch.
     */
    private suspend fun fetch(taskId: Long, stream: com.dorvinia.bilitools.data.model.AudioStream, target: File) =
        fetch(taskId, stream.url, stream.backupUrls, target)

    private suspend fun downloadExtra(task: DownloadItem): File {
        // run calls this only when extra is not null.
        val extra = task.extra!!
        val target = File(root(), task.relativePath)
        val item = task.media
        val text = when (extra.operationKind) {
            // The first source URL is tried first and the rest are backups. The early return skips
            // the text write below, and an empty list throws, which run records as Failed.
            DownloadExtraTaskOperation.Image -> return fetch(task.id, task.sourceUrls.first(), task.sourceUrls.drop(1), target)
            // A task with no text writes an empty file.
            DownloadExtraTaskOperation.Nfo, DownloadExtraTaskOperation.Opus -> task.text.orEmpty()
            DownloadExtraTaskOperation.AiSummary -> media().aiSummary(item!!) ?: throw IOException("No AI summary")
            DownloadExtraTaskOperation.Danmaku -> media().danmakuXml(item?.cid ?: throw IOException("No page")).let { xml ->
                if (!settingsRepository.settings.value.convertXmlDanmakuToAss) xml else {
                    // With conversion on, an .ass file replaces the target's extension, so
                    // "x/v.xml" becomes "x/v.ass". It is returned directly, so the XML is not
                    // written.
                    return withContext(Dispatchers.IO) {
                        available(File(target.parentFile, target.nameWithoutExtension + ".ass")).also { it.parentFile?.mkdirs(); it.writeText(danmakuAss(xml)) }
                    }
                }
            }
            DownloadExtraTaskOperation.SubtitleDiscovery -> {
                // Only the first language listed is fetched.
                val lan = extra.subtitleTrackEmbedding.languages.first()
                // This needs both aid and cid. A track is matched by its lan, and when no track
                // has that language the task fails.
                val subtitle = media().subtitles(item?.aid ?: throw IOException("No page"), item.cid!!).firstOrNull { it.lan == lan }
                    ?: throw IOException("No subtitle in $lan")
                // Turns the subtitle's timed lines into SRT text.
                srt(media().subtitleLines(subtitle))
            }
        }
        // With overwriting off, available may write under a numbered name instead.
        return withContext(Dispatchers.IO) { available(target).also { it.parentFile?.mkdirs(); it.writeText(text) } }
    }

    /**
     * Writes one stream into [target], trying its sources in rotation: a failed source gives way
     * to the next, and a slow one to an untried node or one measured twice as fast.
     */
    private suspend fun fetch(taskId: Long, url: String, backups: List<String>, target: File): File = withContext(Dispatchers.IO) {
        // The main URL leads, followed by the backups in their listed order.
        val rotation = DownloadSourceRotation(listOf(url) + backups)
        // The part file is kept between attempts, and its length is where copy resumes.
        val part = File(target.path + ".part").also { it.parentFile?.mkdirs() }
        var source = rotation.first() ?: throw IOException("No source")
        while (true) {
            // Checked on each pass, so cancelling stops the loop between sources.
            ensureActive()
            try {
                copy(taskId, source, part, rotation)
                break
            } catch (switch: SourceSwitch) {
                source = switch.next
            } catch (error: IOException) {
                AppLog.w(TAG, "[download] source failed: $source", error)
                // When afterFailure has no source left, the task fails with the last error. The
                // part file stays, so a retry resumes from it.
                source = rotation.afterFailure(source) ?: throw DownloadSourceFailure("fetch", error)
            }
        }
        // The part file becomes the final name only once the stream is complete. Each finished
        // file is added to the record at once, so deleteFilesOf finds it even if a later stream
        // fails.
        available(target).also { if (!part.renameTo(it)) throw IOException("Cannot move $part") }
    }.also { file -> repository.updateTask(taskId) { it.copy(outputPaths = it.outputPaths + file.path) } }

    /** The audio track that an audio-and-video task writes beside its video [target]. */
    private fun audioBeside(target: File) = File(target.parentFile, target.nameWithoutExtension + ".m4a")

    /**
     * Carries the source that rotation chose to replace a slow one.
     */
    private class SourceSwitch(val next: String) : IOException("switching to $next")

    private suspend fun copy(taskId: Long, url: String, part: File, rotation: DownloadSourceRotation) {
        // Bytes already on disk from an earlier attempt or source; 0 when there is no part file.
        val offset = part.length()
        // Only a non-empty part file asks for the remaining bytes.
        val request = Request.Builder().url(url).apply { if (offset > 0) header("Range", "bytes=$offset-") }.build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code} from $url")
            // Only 206 means the range was honoured. Any other success, such as 200, sends the
            // whole body, so the file is opened without append, which overwrites it, and counting
            // starts from 0.
            val resumed = response.code == 206
            val body = response.body!!
            // An unknown length (-1) gives null. When resuming, the offset is added; for example,
            // 1000000 on disk plus a 4000000 body gives 5000000.
            val total = body.contentLength().takeIf { it >= 0 }?.plus(if (resumed) offset else 0)
            val started = System.nanoTime()
            var done = if (resumed) offset else 0L
            // This counts only this response's bytes, so the speed measures the current source and
            // not the bytes resumed from disk.
            var received = 0L
            java.io.FileOutputStream(part, resumed).use { out ->
                val input = body.byteStream()
                val buffer = ByteArray(32 * 1024)
                while (true) {
                    // The loop reads from a blocking stream, so cancellation is checked on every
                    // buffer.
                    currentCoroutineContextActive()
                    val read = input.read(buffer)
                    if (read < 0) break
                    out.write(buffer, 0, read)
                    done += read
                    received += read
                    // The speed is the average since this request began. For example, 40960 bytes
                    // in 4 s gives 10240 B/s.
                    val seconds = (System.nanoTime() - started) / 1e9
                    val speed = if (seconds > 0) (received / seconds).toLong() else 0L
                    _transfers.update { it + (taskId to Transfer(done, total, speed)) }
                    // The check starts only after 3 s. Below 16384 B/s, rotation decides whether
                    // to leave the source; with the example above it may switch, and the next
                    // source resumes from the part file.
                    if (seconds > SLOW_AFTER_SECONDS && speed < SLOW_BYTES_PER_SEC && rotation.leaveForSpeed(url, speed)) {
                        throw SourceSwitch(rotation.takeSpeedSwitchTarget())
                    }
                }
            }
        }
    }

    /**
     * Throws CancellationException if the calling coroutine's job has been cancelled.
     */
    private suspend fun currentCoroutineContextActive() = kotlin.coroutines.coroutineContext.ensureActive()

    /** [target], or with overwriting off and the name taken, the first free "name (n).ext". */
    private fun available(target: File): File {
        // With overwriting on, an existing file is returned to be replaced.
        if (settingsRepository.settings.value.naming.overwriteExistingFiles || !target.exists()) return target
        // Counts up from 1 until a name is free; if "v.mp4" and "v (1).mp4" exist, it returns "v
        // (2).mp4".
        return generateSequence(1) { it + 1 }
            .map { File(target.parentFile, "${target.nameWithoutExtension} ($it).${target.extension}") }
            .first { !it.exists() }
    }

    /** Danmaku XML as ASS subtitles: each comment scrolls across the top for eight seconds. */
    private fun danmakuAss(xml: String): String = buildString {
        // The play area is 1920×1080, and the one style draws size 48 text.
        appendLine("[Script Info]\nScriptType: v4.00+\nPlayResX: 1920\nPlayResY: 1080\n")
        appendLine("[V4+ Styles]\nFormat: Name, Fontsize, PrimaryColour\nStyle: Danmaku, 48, &H00FFFFFF\n")
        appendLine("[Events]\nFormat: Layer, Start, End, Style, Text")
        // The comment text is inserted as matched. The part of p before the first comma is read as
        // the start in seconds, so "12.5,1" gives 12500 ms, and a value that cannot be parsed
        // counts as 0.
        Regex("<d p=\"([^\"]*)\">([^<]*)</d>").findAll(xml).forEachIndexed { index, match ->
            val start = ((match.groupValues[1].substringBefore(',').toDoubleOrNull() ?: 0.0) * 1000).toLong()
            // Ten rows, 60 px apart from y 60 to 600; the eleventh comment goes back to the first
            // row.
            val y = 60 + index % 10 * 60
            // Moves from x 1980 to -60, so each comment starts and ends just past the 1920-wide
            // frame.
            appendLine("Dialogue: 0,${assTime(start)},${assTime(start + 8_000)},Danmaku,{\\move(1980,$y,-60,$y)}${match.groupValues[2]}")
        }
    }

    /**
     * Formats H:MM:SS.cc in centiseconds; for example, 3725340 ms gives "1:02:05.34".
     */
    private fun assTime(millis: Long) = "%d:%02d:%02d.%02d".format(millis / 3_600_000, millis / 60_000 % 60, millis / 1000 % 60, millis % 1000 / 10)

    /**
     * Each cue ends where the next one starts, and the last cue lasts 2 s. Cues are numbered from
     * 1 and separated by a blank line.
     */
    private fun srt(lines: List<Pair<Long, String>>): String = buildString {
        lines.forEachIndexed { index, (start, text) ->
            val end = lines.getOrNull(index + 1)?.first ?: (start + 2_000)
            appendLine(index + 1)
            appendLine("${srtTime(start)} --> ${srtTime(end)}")
            appendLine(text)
            appendLine()
        }
    }

    /**
     * Formats HH:MM:SS,mmm; for example, 65432 ms gives "00:01:05,432".
     */
    private fun srtTime(millis: Long) =
        "%02d:%02d:%02d,%03d".format(millis / 3_600_000, millis / 60_000 % 60, millis / 1000 % 60, millis % 1000)

    private companion object {
        const val TAG = "DownloadWorker"
        // These two thresholds decide when copy asks rotation whether to leave a slow source.
        const val SLOW_AFTER_SECONDS = 3.0
        const val SLOW_BYTES_PER_SEC = 16 * 1024L
        // The statuses that pause acts on; tasks in any other status stay as they are.
        val WORKING = setOf(DownloadStatus.Pending, DownloadStatus.Running, DownloadStatus.Merging)
    }
}
