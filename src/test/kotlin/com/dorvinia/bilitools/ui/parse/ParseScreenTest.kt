/*
 * Tests the parse panel through its UI. ExternalDownloadEntryActivity is launched with ACTION_VIEW
 * intents that point at stub media. The tests check that the media appears, that a new intent
 * replaces it and that an intent with no link closes the panel. They also open each sheet and
 * queue an audio-only download on mobile data after a confirmation. The last test puts ParseRoute
 * inside the compose rule's own activity with a ParseViewModel built by hand, so it can read the
 * model's state after typing cheers, blank parses and tapping tips. waitForText and tap poll the
 * semantics tree, so each step waits for asynchronous loading rather than assuming it has
 * finished.
 */
package com.dorvinia.bilitools.ui.parse

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dorvinia.bilitools.StubServerRule
import com.dorvinia.bilitools.core.getAppContainer
import com.dorvinia.bilitools.ui.ExternalDownloadEntryActivity
import com.dorvinia.bilitools.ui.eggs.EggCalendar
import java.time.LocalDateTime
import com.dorvinia.bilitools.ui.theme.BiliToolsTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ParseScreenTest {
    @get:Rule(order = 0)
    val stub = StubServerRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val context: Context get() = ApplicationProvider.getApplicationContext()

    /**
     * Matches on the label of a node's click action rather than on visible text, so the tip
     * controls are found by their action labels.
     */
    private fun hasClickLabel(label: String) =
        SemanticsMatcher("click label $label") { it.config.getOrNull(SemanticsActions.OnClick)?.label == label }

    /**
     * Waits up to 10 seconds for any node that contains the text as a substring; if none appears,
     * compose's waitUntil fails the test.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun tap(text: String) {
        // Scrolls only the first scrollable node, so the text has to be inside that one for the
        // click to find it. After the click, the test waits for idle so the next lookup sees the
        // result.
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text))
        compose.onNodeWithText(text).performClick()
        compose.waitForIdle()
    }

    /**
     * Data is set only when a link is given, so null launches an intent with no data. Callers
     * close the scenario with use.
     */
    private fun panel(link: String?): ActivityScenario<ExternalDownloadEntryActivity> = ActivityScenario.launch(
        Intent(context, ExternalDownloadEntryActivity::class.java).setAction(Intent.ACTION_VIEW).apply { link?.let { data = Uri.parse(it) } },
    )

    @Test
    fun linkIntentShowsItsMediaAndANewIntentReplacesIt() {
        // A Robolectric controller is used here instead of ActivityScenario, so that newIntent can
        // be delivered to the same running activity.
        val controller = Robolectric.buildActivity(
            ExternalDownloadEntryActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("${stub.server.baseUrl}/video/BV1a4411c7Tk")),
        ).setup()
        waitForText("Compose in practice")
        // The rule for this video's aid is the treasure sticker.
        waitForText("A hidden treasure")
        // A second link sent to the same activity has to replace the video with the audio track's
        // title.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/audio/au6001")))
        waitForText("Rain piano")
        // Runs the activity through to destroyed so it does not outlive the test.
        controller.pause().stop().destroy()
    }

    @Test
    fun intentWithoutLinkCloses() {
        // With no link the activity finishes during launch, so the scenario is already DESTROYED
        // when it returns.
        assertEquals(Lifecycle.State.DESTROYED, panel(null).state)
    }

    @Test
    fun queuedDownloadClosesThePanel() {
        panel("BV1b4411c7Tk").use { scenario ->
            waitForText("Ocean sounds")
            // Picks the second part. The wait for the "Quality: 1080P" label below covers the
            // loading of its streams.
            tap("2. Evening")
            compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("Output", substring = true))
            waitForText("Quality: 1080P")
            // Switching the output to audio only is why both queued paths end in .m4a.
            tap("Output: Video with audio")
            compose.onNodeWithText("Audio only").performClick()
            tap("Select all")
            // On mobile data the download asks first.
            shadowOf(context.getSystemService(android.net.ConnectivityManager::class.java)).setActiveNetworkInfo(
                org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                    android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_MOBILE, 0, true, android.net.NetworkInfo.State.CONNECTED,
                ),
            )
            tap("Download 2")
            compose.onNodeWithText("You are on mobile data. Download anyway?").assertExists()
            compose.onNodeWithText("Download").performClick()
            // The panel closes itself after queueing, so the test reads isFinishing through
            // onActivity until it becomes true.
            compose.waitUntil(10_000) { var finishing = false; scenario.onActivity { finishing = it.isFinishing }; finishing }
        }
        // Both selected parts land in one group, named "P1"/"P2" plus the part title, under a
        // folder named after the media.
        val tasks = context.getAppContainer().downloadRepository.groups.value.single().tasks
        assertEquals(listOf("Ocean sounds/P1 Morning.m4a", "Ocean sounds/P2 Evening.m4a"), tasks.map { it.relativePath })
    }

    @Test
    fun sheetsOpenWithTheirContent() {
        // Each sheet is opened in a new panel, so a sheet left open cannot get in the way of the
        // next tap.
        panel("BV1a4411c7Tk").use {
            waitForText("Compose in practice")
            tap("Details")
            waitForText("计算机技术")
        }
        panel("BV1a4411c7Tk").use {
            waitForText("Compose in practice")
            // All three parts are selected first, so the languages sheet shows the English option
            // and a 3/3 count.
            tap("Select all")
            tap("Languages")
            waitForText("English")
            waitForText("3/3")
        }
        panel("BV1a4411c7Tk").use {
            waitForText("Compose in practice")
            tap("Select all")
            tap("Copy AI summary")
            waitForText("rows and columns")
            compose.onNodeWithText("State").assertExists()
        }
    }

    @Test
    fun homeTipsParseTheirTargetAndSwallowCheers() {
        // Built by hand rather than taken from the UI, so its state can be read directly after
        // each action.
        val model = ParseViewModel(context.getAppContainer())
        // Replaces the compose rule's activity content with the parse route, themed with the
        // current settings value.
        compose.activity.setContent { BiliToolsTheme(context.getAppContainer().settingsRepository.settings.value) { ParseRoute(model, isActive = true) } }
        compose.onNode(hasSetTextAction()).performTextReplacement("cheers")
        compose.onNodeWithText("Parse").performClick()
        waitForText("Cheers! (^-^)/")
        // "cheers" only produces the cheer text. There is no error and no media, and loading is
        // over.
        assertEquals(null, model.state.value.error)
        assertTrue(model.state.value.mediaInfo == null && !model.state.value.loading)
        // Five blank parses in a row earn the puzzled line, shown beside the parse error.
        compose.onNode(hasSetTextAction()).performTextReplacement(" ")
        // Five clicks with only a space in the field make five blank parses in a row.
        repeat(5) { compose.onNodeWithText("Parse").performClick() }
        waitForText("Parsing thin air again?")
        compose.onNodeWithText("an id such as BV", substring = true).assertExists()
        // Tapping a tip shows the next one, until the one with a link to parse comes up (April
        // Fools' tips have none).
        if (EggCalendar.isAprilFools(LocalDateTime.now())) return
        // Allows up to 60 taps on Next tip. return@repeat only ends the current round, so once
        // "Parse this" exists every later round ends straight away without tapping.
        repeat(60) {
            if (compose.onAllNodes(hasClickLabel("Parse this")).fetchSemanticsNodes().isNotEmpty()) return@repeat
            compose.onNode(hasClickLabel("Next tip")).performClick()
            compose.waitForIdle()
        }
        // If no tip with a link turned up within the 60 rounds, this click fails the test.
        compose.onNode(hasClickLabel("Parse this")).performClick()
        waitForText("A song you will surely like")
    }
}
