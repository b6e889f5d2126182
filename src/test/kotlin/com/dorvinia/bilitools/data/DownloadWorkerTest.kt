/*
 * Runs the real download repository and worker from the app container against the stub server,
 * which the rule starts for each test. A test parses a link into media items, queues tasks as one
 * group, then polls the repository until each task reaches the status it waits for, and compares
 * the files written with the bytes the stub is expected to serve. Settings are changed through the
 * settings repository before tasks are queued, so the worker sees them when it picks the tasks up.
 * The last test writes records with one repository and reads them with a second one, to check what
 * a restart restores.
 */
package com.dorvinia.bilitools.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.dorvinia.bilitools.StubServerRule
import com.dorvinia.bilitools.core.getAppContainer
import com.dorvinia.bilitools.data.model.DownloadExtraTaskOperation
import com.dorvinia.bilitools.data.model.DownloadExtraTaskSpec
import com.dorvinia.bilitools.data.model.DownloadGroup
import com.dorvinia.bilitools.data.model.DownloadItem
import com.dorvinia.bilitools.data.model.DownloadStatus
import com.dorvinia.bilitools.data.model.OutputType
import com.dorvinia.bilitools.data.model.SubtitleTrackEmbedding
import com.dorvinia.bilitools.data.model.VideoCodec
import com.dorvinia.bilitools.stubserver.StubServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DownloadWorkerTest {
    @get:Rule
    val stub = StubServerRule()

    /**
     * The container is looked up again on each access from the application context, so every
     * helper works on the same app instance as the worker.
     */
    private val container get() = ApplicationProvider.getApplicationContext<Context>().getAppContainer()

    /**
     * parse suspends, so it runs under runBlocking and only its items are kept.
     */
    private fun items(link: String) = runBlocking { container.mediaRepository.parse(link).items }

    /**
     * The group with id 1 is added after whatever groups the repository already holds; each test
     * queues once.
     */
    private fun queue(vararg tasks: DownloadItem) = runBlocking {
        container.downloadRepository.update { it + DownloadGroup(1, "g", null, null, tasks.toList(), 1) }
    }

    /**
     * first throws if no task has this id, so a test fails at once when a task disappears.
     */
    private fun task(id: Long) = container.downloadRepository.groups.value.flatMap { it.tasks }.first { it.id == id }

    /**
     * Checks every 20 ms for up to 15 s and returns a fresh copy of the task; when time runs out,
     * check throws with the task's last state in the message.
     */
    private fun awaitStatus(id: Long, vararg statuses: DownloadStatus): DownloadItem {
        val deadline = System.currentTimeMillis() + 15_000
        while (task(id).status !in statuses) {
            check(System.currentTimeMillis() < deadline) { "Task $id stays ${task(id)}" }
            Thread.sleep(20)
        }
        return task(id)
    }

    /**
     * The assertions hold only if the stub serves this path with exactly these generated bytes of
     * this size.
     */
    private fun cdn(path: String) = StubServer.generatedBytes(path, mediaSizeOf(path))

    /**
     * floorMod keeps the offset from 0 to 8_191 even when hashCode is negative, so sizes run from
     * 4_096 to 12_287 bytes.
     */
    private fun mediaSizeOf(path: String) = 4_096 + Math.floorMod(path.hashCode(), 8_192)

    @Test
    fun queuedTasksEndInSuccessWithTheirFiles() {
        // The link must yield at least two items for this destructuring.
        val (morning, evening) = items("BV1b4411c7Tk")
        // Both settings are checked later: the converted ASS file and the .nomedia marker.
        container.settingsRepository.update { it.copy(convertXmlDanmakuToAss = true, hideDownloadedVideosInSystemAlbum = true) }
        // The ids are not in list order, so every check looks tasks up by id, never by position.
        queue(
            DownloadItem(4, "d", "Ocean/P1.danmaku.xml", media = morning, extra = DownloadExtraTaskSpec(DownloadExtraTaskOperation.Danmaku)),
            DownloadItem(1, "m", "Ocean/P1.mp4", media = morning, outputType = OutputType.AudioVideo, resolutionId = 64, codec = VideoCodec.Hevc, audioId = 30216),
            // The first host fails for this page, so the backup host serves it.
            DownloadItem(2, "e", "Ocean/P2.m4a", media = evening, outputType = OutputType.AudioOnly, audioId = 30280),
            DownloadItem(3, "s", "Ocean/P1.en-US.srt", media = morning,
                extra = DownloadExtraTaskSpec(DownloadExtraTaskOperation.SubtitleDiscovery, subtitleTrackEmbedding = SubtitleTrackEmbedding(listOf("en-US")))),
        )
        val video = awaitStatus(1, DownloadStatus.Success)
        assertArrayEquals(cdn("/cdn/v/2101/64-12.m4s"), File(video.outputPath!!).readBytes())
        // The audio of an audio-and-video task is expected next to the video, as P1.m4a in the
        // same folder.
        assertArrayEquals(cdn("/cdn/a/2101/30216.m4s"), File(File(video.outputPath!!).parentFile, "P1.m4a").readBytes())
        assertArrayEquals(cdn("/cdn/a/2102/30280.m4s"), File(awaitStatus(2, DownloadStatus.Success).outputPath!!).readBytes())
        // The SRT starts with cue 1, running from 0 to 2.5 s, and the text carries its language
        // tag.
        assertTrue(File(awaitStatus(3, DownloadStatus.Success).outputPath!!).readText().startsWith("1\n00:00:00,000 --> 00:00:02,500\n[en-US] Morning 1"))
        // The only milestone expected is Downloads(1) once these tasks are done.
        assertEquals(EggMilestone.Downloads(1), container.easterEggRepository.takePendingMilestone())
        // The .nomedia marker in the download root follows from hideDownloadedVideosInSystemAlbum.
        assertTrue(File(container.downloadRoot, ".nomedia").exists())
        val ass = File(awaitStatus(4, DownloadStatus.Success).outputPath!!)
        // The converted file keeps the task's name with .xml replaced by .ass.
        assertEquals("P1.danmaku.ass", ass.name)
        assertTrue(ass.readText().contains("Dialogue: 0,0:00:01.50,0:00:09.50,Danmaku,{\\move(1980,60,-60,60)}Morning 1"))
    }

    @Test
    fun pauseResumeAndRetryWithTheSameStream() = runBlocking {
        val (morning) = items("BV1b4411c7Tk")
        // One at a time: the second task waits, is paused, and stays paused after the first ends.
        container.settingsRepository.update { it.copy(maxConcurrentDownloads = 1) }
        queue(
            DownloadItem(2, "first", "b.m4a", media = morning, outputType = OutputType.AudioOnly),
            DownloadItem(1, "m", "a.mp4", media = morning, outputType = OutputType.VideoOnly, resolutionId = 32, codec = VideoCodec.Avc),
        )
        // Task 1 is paused while it still waits behind task 2, under the limit of one.
        container.downloadWorker.pause(setOf(1))
        awaitStatus(2, DownloadStatus.Success)
        // The short wait gives a task that was wrongly started time to leave Paused.
        Thread.sleep(200)
        assertEquals(DownloadStatus.Paused, task(1).status)
        container.downloadWorker.resume(setOf(1))
        assertArrayEquals(cdn("/cdn/v/2101/32-7.m4s"), File(awaitStatus(1, DownloadStatus.Success).outputPath!!).readBytes())
        // The saved choice becomes id 80 HEVC, so the retry has to fetch that stream, not the id
        // 32 AVC one it wrote before.
        container.downloadRepository.updateTask(1) { it.copy(status = DownloadStatus.Failed, resolutionId = 80, codec = VideoCodec.Hevc) }
        container.downloadWorker.retry(setOf(1))
        val retried = awaitStatus(1, DownloadStatus.Success)
        // The retry writes its file anew under the same name, with no copy beside it.
        assertEquals(File(container.downloadRoot, "a.mp4").path, retried.outputPath)
        assertFalse(File(container.downloadRoot, "a (1).mp4").exists())
        assertArrayEquals(cdn("/cdn/v/2101/80-12.m4s"), File(retried.outputPath!!).readBytes())
    }

    @Test
    fun taskCutOffAfterItsVideoLeavesNoFileOnceDeleted() = runBlocking {
        val (morning) = items("BV1b4411c7Tk")
        // The audio cannot be written, so the task stops after its video, as a restart would cut it off.
        val audioPart = File(container.downloadRoot, "c/v.m4a.part").apply { mkdirs() }
        queue(DownloadItem(1, "v", "c/v.mp4", media = morning, outputType = OutputType.AudioVideo))
        // The failed task still records the video file it did write.
        assertEquals(listOf(File(container.downloadRoot, "c/v.mp4").path), awaitStatus(1, DownloadStatus.Failed).outputPaths)
        audioPart.delete()
        // The directory is replaced by a 100-byte .part file, so the delete below has to remove a
        // leftover part file as well as the video.
        audioPart.writeBytes(ByteArray(100))
        container.downloadWorker.deleteTasks(setOf(1), deleteFiles = true)
        // Folder c itself stays, but it must be empty; list() would be null if the folder were
        // gone.
        assertEquals(emptyList<String>(), File(container.downloadRoot, "c").list()!!.toList())
    }

    @Test
    fun liveNotificationFollowsWorkUnderWay() = runBlocking {
        // The shadow NotificationManager exposes the notifications the app has posted.
        val notifications = org.robolectric.Shadows.shadowOf(
            ApplicationProvider.getApplicationContext<Context>().getSystemService(android.app.NotificationManager::class.java),
        )
        container.settingsRepository.update { it.copy(liveActivityStyleNotificationEnabled = true) }
        // The group list is replaced with one task set to Running directly, with no media.
        container.downloadRepository.update { listOf(DownloadGroup(1, "g", null, null, listOf(DownloadItem(1, "t", "t", status = DownloadStatus.Running)), 1)) }
        val deadline = System.currentTimeMillis() + 5_000
        // Waits up to 5 s for the first notification to appear.
        while (notifications.allNotifications.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals("Downloading 1 file", notifications.allNotifications.single().extras.getString(android.app.Notification.EXTRA_TITLE))
        container.downloadRepository.updateTask(1) { it.copy(status = DownloadStatus.Success) }
        // The second wait allows up to 10 s from the start for the notification to go away once no
        // task is running.
        while (notifications.allNotifications.isNotEmpty() && System.currentTimeMillis() < deadline + 5_000) Thread.sleep(20)
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun savedRecordsComeBackByTheRestartPolicy() = runBlocking {
        val (morning) = items("BV1b4411c7Tk")
        // Tasks 10, 11 and 12 are Pending, Running and Success, in that order.
        val tasks = listOf(DownloadStatus.Pending, DownloadStatus.Running, DownloadStatus.Success)
            .mapIndexed { i, status -> DownloadItem(10L + i, "t$i", "r$i.mp4", media = morning, status = status) }
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Written as the previous run left it, then read by a fresh repository as at start-up.
        val saved = DownloadRepository(context)
        saved.update { listOf(DownloadGroup(5, "g", null, null, tasks, 1)) }
        // ensureLoaded makes the new repository read what the first one saved before groups is
        // read.
        val restored = DownloadRepository(context).also { it.ensureLoaded() }.groups.value.single().tasks
        // This matches the restart policy: Pending becomes a user pause, Running becomes an
        // interrupted failure, and Success stays.
        assertEquals(listOf(DownloadStatus.Paused, DownloadStatus.Failed, DownloadStatus.Success), restored.map { it.status })
        assertEquals(listOf(true, false, false), restored.map { it.userPaused })
        assertEquals(DownloadRepository.INTERRUPTED, restored[1].error)
    }
}
