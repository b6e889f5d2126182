/*
 * Renders the downloads screen under Robolectric with a stub server and checks it against download
 * groups written straight into the download repository. The first test goes through the status
 * counts, the failed-task label, size labels and the details sheet. It then does a swipe that is
 * taken back, and ends with a select-all delete that removes every output file and turns off the
 * delete prompt. The second test feeds a mutable list of groups to
 * rememberDownloadCelebrationTrigger and checks that one completion is counted only once.
 */
package com.dorvinia.bilitools.ui.downloads

import android.content.Context
import android.text.format.Formatter
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import com.dorvinia.bilitools.StubServerRule
import com.dorvinia.bilitools.core.getAppContainer
import com.dorvinia.bilitools.data.DownloadRepository
import com.dorvinia.bilitools.data.model.DownloadGroup
import com.dorvinia.bilitools.data.model.DownloadItem
import com.dorvinia.bilitools.data.model.DownloadStatus
import com.dorvinia.bilitools.data.model.OutputType
import com.dorvinia.bilitools.ui.theme.BiliToolsTheme
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DownloadsScreenTest {
    /**
     * Order 0 puts this rule outside the compose rule, so the stub server is set up before the
     * activity exists and torn down after it is gone.
     */
    @get:Rule(order = 0)
    val stub = StubServerRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * This is a getter, not a stored field, so each use looks up the container from the
     * application context at the moment of the call.
     */
    private val container get() = ApplicationProvider.getApplicationContext<Context>().getAppContainer()

    /**
     * onOpenHome does nothing because no test here leaves the downloads screen.
     */
    private fun show() = compose.setContent { BiliToolsTheme(container.settingsRepository.settings.value) { DownloadsScreen(onOpenHome = {}) } }

    @Test
    fun groupsShowProgressThenFinishAndDelete() {
        // Parsing an id through the stub gives the seeded task real media, so the screen has
        // something to size and to open in details.
        val item = runBlocking { container.mediaRepository.parse("BV1b4411c7Tk").items.first() }
        runBlocking {
            // Group 1 holds one audio-video task with that media. Group 2 holds one failed task
            // whose error is the repository's INTERRUPTED value.
            container.downloadRepository.update {
                listOf(
                    DownloadGroup(1, "Ocean sounds", null, null, listOf(DownloadItem(11, "Morning", "o/m.mp4", media = item, outputType = OutputType.AudioVideo)), 100),
                    // As a restart leaves a task that was running.
                    DownloadGroup(2, "Old batch", null, null, listOf(DownloadItem(21, "x", "x.txt", status = DownloadStatus.Failed, error = DownloadRepository.INTERRUPTED)), 50),
                )
            }
        }
        show()
        // The long timeout covers the first frame that shows the "Downloaded (1)" count. The
        // checks that follow then expect "Downloading (1)" and a "1 failed" substring on the same
        // screen.
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Downloaded (1)")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Downloading (1)").assertExists()
        compose.onNodeWithText("1 failed", substring = true).assertExists()
        // The video and its audio beside it are both the task's, in its size and in its delete.
        val outputs = container.downloadRepository.groups.value.first { it.id == 1L }.tasks.single().outputPaths.map(::File)
        // outputPaths lists two files with the same base name: the mp4 and an m4a. Both size
        // labels below add up the lengths of both files.
        assertEquals(listOf("m.mp4", "m.m4a"), outputs.map { it.name })
        // The group card uses the short size format, while the details sheet below uses
        // formatFileSize. Both are computed from the same sum of both files.
        compose.onNodeWithText("1 file · " + Formatter.formatShortFileSize(compose.activity, outputs.sumOf { it.length() })).assertExists()
        compose.onNodeWithText("Ocean sounds").performClick()
        compose.onNodeWithText("Morning").performScrollTo().performClick()
        compose.onNodeWithText("Details").performClick()
        compose.onNodeWithText("Size: " + Formatter.formatFileSize(compose.activity, outputs.sumOf { it.length() })).assertExists()
        compose.onNodeWithContentDescription("Close").performClick()
        compose.onNodeWithText("Old batch").performClick()
        // A failed task whose error is INTERRUPTED is shown with this label once its group is
        // expanded.
        compose.onNodeWithText("Stopped when the app closed").assertExists()
        // A card dragged past half its width shows its hint whole on screen, then is let go where it began.
        val drag = compose.onRoot().fetchSemanticsNode().size.width * 0.6f
        compose.onNodeWithText("Old batch").performTouchInput { down(center); moveBy(Offset(-drag, 0f)) }
        // The hint's unclipped left edge must not fall below 0 dp, even though the card itself has
        // moved that far left.
        assertTrue(compose.onNodeWithText("Release to clear the records").getUnclippedBoundsInRoot().left >= 0.dp)
        // Dragging back by the same distance before up() releases the card where it started, so
        // the group stays and is still counted by the select-all below.
        compose.onNodeWithText("Old batch").performTouchInput { moveBy(Offset(drag, 0f)); up() }

        // A long press starts selection mode. Select all then adds the other group, which gives "2
        // selected".
        compose.onNodeWithText("Ocean sounds").performTouchInput { longClick() }
        compose.onNodeWithText("Select all").performClick()
        compose.onNodeWithText("2 selected").assertExists()
        compose.onNodeWithText("Delete").performClick()
        compose.onNodeWithText("Delete 2 downloads?").assertExists()
        // Tapping "Don't ask again" confirms the delete and also clears
        // askBeforeDeletingDownloads, which is asserted after the wait.
        compose.onNodeWithText("Don't ask again").performClick()
        // The delete finishes asynchronously, so the test polls the repository until no groups are
        // left.
        compose.waitUntil(5_000) { container.downloadRepository.groups.value.isEmpty() }
        // The m4a beside the video has to be gone as well as the mp4.
        assertTrue(outputs.none { it.exists() })
        assertFalse(container.settingsRepository.settings.value.askBeforeDeletingDownloads)
        compose.onNodeWithText("Nothing downloaded yet").assertExists()
    }

    @Test
    fun celebrationFiresOncePerCompletedBatch() {
        // Each call builds one group with id 1 and a single task in the given status, so only the
        // status changes between steps.
        fun group(status: DownloadStatus) = listOf(DownloadGroup(1, "g", null, null, listOf(DownloadItem(1, "t", "t", status = status)), 1))
        var groups by mutableStateOf(group(DownloadStatus.Running))
        var trigger = 0
        // trigger is overwritten on every recomposition with the current celebration count.
        compose.setContent { trigger = rememberDownloadCelebrationTrigger(groups, visible = true) }
        compose.waitForIdle()
        assertEquals(0, trigger)
        groups = group(DownloadStatus.Success)
        compose.waitForIdle()
        assertEquals(1, trigger)
        // Setting another all-success list that differs only in its title must not count a second
        // completion.
        groups = group(DownloadStatus.Success).map { it.copy(title = "again") }
        compose.waitForIdle()
        assertEquals(1, trigger)
        // Going from Running to Failed, or from Running to Paused, is not a completed batch.
        assertFalse(isBatchJustCompleted(group(DownloadStatus.Running), group(DownloadStatus.Failed)))
        assertFalse(isBatchJustCompleted(group(DownloadStatus.Running), group(DownloadStatus.Paused)))
    }
}
