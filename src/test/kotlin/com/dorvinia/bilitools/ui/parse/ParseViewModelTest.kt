/*
 * Tests ParseViewModel directly against the stub server, without a screen for most cases. It
 * covers parsing links and ids into ParseUiState, API error text and default stream choices. It
 * also covers the subtitle catalog, copy previews, queueing into the download repository,
 * collection paging, music and article downloads, and pure state helpers. The view model posts
 * work to the main looper under Robolectric. The await and firstEvent helpers therefore idle that
 * looper in a loop with 10 ms sleeps until a state predicate holds or an event arrives, and give
 * up after 10 seconds. createEmptyComposeRule starts no activity; the one test that renders
 * ParseRoute launches its own.
 */
package com.dorvinia.bilitools.ui.parse

import android.content.Context
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dorvinia.bilitools.StubServerRule
import com.dorvinia.bilitools.core.getAppContainer
import com.dorvinia.bilitools.data.model.DownloadExtraTaskOperation
import com.dorvinia.bilitools.data.model.MediaItem
import com.dorvinia.bilitools.data.model.MediaType
import com.dorvinia.bilitools.data.model.OutputType
import com.dorvinia.bilitools.data.model.VideoCodec
import com.dorvinia.bilitools.ui.theme.BiliToolsTheme
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ParseViewModelTest {
    @get:Rule(order = 0)
    val stub = StubServerRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private val container get() = ApplicationProvider.getApplicationContext<Context>().getAppContainer()

    /**
     * Each round idles the main looper so posted work can run, then sleeps 10 ms so replies from
     * the stub can arrive. On timeout, the error message includes the last state.
     */
    private fun ParseViewModel.await(what: String, done: (ParseUiState) -> Boolean): ParseUiState {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done(state.value)) {
            check(System.currentTimeMillis() < deadline) { "Timed out waiting for $what: ${state.value}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return state.value
    }

    /**
     * Builds a new model on every call and returns once loading is false, which happens on success
     * and on error alike.
     */
    private fun parsed(text: String) = ParseViewModel(container).also { model ->
        model.parse(text)
        model.await("parse") { !it.loading }
    }

    @Test
    fun linkIsParsedIntoMediaAndItems() {
        // The surrounding words and the t parameter are ignored. p=2 selects the second part,
        // which is index 1 because the index counts from zero.
        val state = parsed("Look: https://www.example.com/video/BV1a4411c7Tk?p=2&t=3").state.value
        assertEquals("Compose in practice", state.mediaInfo?.title)
        assertEquals(listOf("Layouts", "State", "Animation"), state.items.map { it.title })
        assertEquals(1, state.selectedItemIndex)
        assertEquals(listOf(1), state.selectedItemIndices)
        assertTrue(state.mediaInfo!!.collection)
        assertEquals("科技 > 计算机技术", state.mediaInfo!!.nfo.category?.name)
    }

    @Test
    fun unknownIdShowsTheFormattedApiError() {
        assertEquals("Nothing found (-404)", parsed("BV1zzzzzzzzz").state.value.error)
        assertEquals("Paste a link or an id such as BV…, av…, ep…, au… or cv…", parsed("hello").state.value.error)
    }

    @Test
    fun streamsLoadSortedWithDefaultsPicked() {
        val model = parsed("BV1b4411c7Tk")
        val state = model.await("streams") { it.availableQualities.isNotEmpty() }
        // Qualities come back sorted high to low (80, 64, 32), and the default picks the highest,
        // 80.
        assertEquals(listOf(80, 64, 32), state.availableQualities.map { it.id })
        assertEquals(listOf(VideoCodec.Avc, VideoCodec.Hevc), state.compatibleCodecs)
        assertEquals(listOf(30280, 30216), state.compatibleAudioCodecs.map { it.id })
        assertEquals(80, state.selectedQualityId)
        // When the two keys are equal, the loaded streams match the current selection.
        assertEquals(model.loadedStreamKey, state.streamRequestKeyOrNull())
        // After the default switches to Lowest, the second item's streams pick the last of each
        // list: quality 32 and audio 30216.
        container.settingsRepository.update {
            it.copy(defaultDownloadQuality = it.defaultDownloadQuality.copy(mode = com.dorvinia.bilitools.data.DownloadQualityMode.Lowest))
        }
        model.onItemClick(state.items[1])
        val second = model.await("second streams") { it.availableQualities.isNotEmpty() && it.selectedItemIndex == 1 }
        assertEquals(32, second.selectedQualityId)
        assertEquals(30216, second.selectedAudioId)
    }

    @Test
    fun subtitleCatalogSpansTheChosenPagesAndFollowersFill() {
        val model = parsed("BV1a4411c7Tk")
        model.setAllItemsSelected(true)
        // Waits until all three selected parts have reported. Each language is then counted once
        // per video, 3 of 3.
        val state = model.await("catalog") { s -> s.subtitleCatalogs.values.any { it.completedSources == 3 } }
        val catalog = state.subtitleCatalogs.values.single()
        assertEquals(listOf("zh-CN", "en-US"), catalog.options.map { it.lan })
        assertEquals(mapOf("zh-CN" to 3, "en-US" to 3), catalog.resolvedVideoCounts)
        assertEquals(SubtitleAvailability(3, 3), state.subtitleAvailability(catalog.options.first()))
        // The follower count arrives later than the parse result, so it needs its own wait.
        assertEquals(12_345L, model.await("followers") { it.mediaInfo?.nfo?.upper?.followerCount != null }.mediaInfo!!.nfo.upper!!.followerCount)
    }

    @Test
    fun subtitleAndSummaryCopies() {
        val model = parsed("BV1a4411c7Tk")
        // "ja" is not in the catalog, which offers only zh-CN and en-US, so its preview tab has
        // null content.
        model.setSubtitleSelection(SubtitleLanguageSelection.Languages(setOf("en-US", "ja")))
        model.copySubtitles()
        // Polls copyPreview the same way await polls state, idling the main looper between checks.
        val preview = runBlocking { withTimeout(10_000) { while (model.copyPreview.value == null) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }; model.copyPreview.value!!.items } }
        assertEquals(listOf("Layouts · English", "Layouts · " + subtitleLanguageName("ja")), preview.map { it.tabLabel })
        assertEquals("[en-US] Layouts 1\n[en-US] Layouts 2\n[en-US] Layouts 3", preview[0].content)
        assertNull(preview[1].content)
        model.dismissCopyPreview()
        model.copyAiSummary()
        // The AI summary copy arrives as a one-off event rather than as a preview.
        val event = model.firstEvent() as ParseEvent.CopySingleAiSummary
        assertTrue(event.entry.content!!.startsWith("## Summary"))
    }

    @Test
    fun queuedSelectionReachesTheDownloadRecords() {
        val model = parsed("BV1a4411c7Tk")
        model.setAllItemsSelected(true)
        model.updateExtras { it.copy(subtitleEnabled = true, nfoSingleEnabled = true, selectedImageIds = setOf("cover")) }
        // Waits for a quality to be picked before downloading, so every media task carries
        // resolution 80.
        model.await("streams") { it.selectedQualityId != null }
        model.download()
        assertEquals(ParseEvent.DownloadQueued, model.firstEvent())
        val group = container.downloadRepository.groups.value.single()
        assertEquals("Compose in practice", group.title)
        // Tasks without an extra are the media files. The NFO and image tasks sit in the same
        // group as extra tasks, three of each for the three parts.
        val media = group.tasks.filter { it.extra == null }
        assertEquals(listOf("Compose in practice/P1 Layouts.mp4", "Compose in practice/P2 State.mp4", "Compose in practice/P3 Animation.mp4"), media.map { it.relativePath })
        assertTrue(media.all { it.outputType == OutputType.AudioVideo && it.resolutionId == 80 })
        assertEquals(3, group.tasks.count { it.extra?.operationKind == DownloadExtraTaskOperation.Nfo })
        assertEquals(3, group.tasks.count { it.extra?.operationKind == DownloadExtraTaskOperation.Image })
        // The choices are saved in settings and applied when a different video is parsed next.
        assertTrue(container.settingsRepository.settings.value.lastDownloadChoices.nfoSingle)
        val next = parsed("BV1b4411c7Tk").state.value
        assertTrue(next.nfoSingleEnabled)
        assertEquals(setOf("cover"), next.selectedImageIds)
    }

    @Test
    fun collectionLoadsPageByPageNearItsEnd() {
        val model = parsed("BV1Sqx500201")
        // Entering collection mode raises the pagination generation by one.
        val generation = model.state.value.pagination.generation
        model.setCollectionMode(true)
        val first = model.await("first page") { !it.collectionModeLoading && it.items.isNotEmpty() }
        assertEquals(20, first.items.size)
        // Pages hold 20 items: 20, then 40, then 45 items give page starts 0, 20 and 40, and
        // hasMore turns false. pageAt(44) is 3 because 44 ≥ 40, the third start.
        assertEquals(ParsePagination(generation + 1, listOf(0), hasMore = true), first.pagination)
        model.appendPage()
        model.await("second page") { it.items.size == 40 }
        model.appendPage()
        val last = model.await("third page") { it.items.size == 45 }
        assertEquals(ParsePagination(generation + 1, listOf(0, 20, 40), hasMore = false), last.pagination)
        assertEquals("Daily sketches #45", last.items[44].title)
        assertEquals(3, last.pagination.pageAt(44))
    }

    @Test
    fun collectionEnteredFromALaterPageChoosesThatVideoAndYieldsToANewParse() {
        val model = parsed("BV1Sqx500223")
        model.setCollectionMode(true)
        val entered = model.await("collection") { !it.collectionModeLoading && it.items.isNotEmpty() }
        // The entry video is at index 22. Pages 0 and 20 are loaded to reach it, so pageAt(22) is
        // 2 and more pages remain.
        assertEquals(22 to listOf(22), entered.selectedItemIndex to entered.selectedItemIndices)
        assertEquals("BV1Sqx500223", entered.items[22].bvid)
        assertEquals(listOf(0, 20) to true, entered.pagination.pageStarts to entered.pagination.hasMore)
        assertEquals(2, entered.pagination.pageAt(22))
        // The pinned selection row names the page of the rows below it, not of those hidden behind it.
        ActivityScenario.launch(ComponentActivity::class.java).use { scenario ->
            scenario.onActivity { it.setContent { BiliToolsTheme(container.settingsRepository.settings.value) { ParseRoute(model, isActive = true) } } }
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("Page 2")).fetchSemanticsNodes().isNotEmpty() }
        }
        // A parse while the collection loads keeps its own list.
        val other = parsed("BV1Sqx500238")
        other.setCollectionMode(true)
        other.parse("BV1b4411c7Tk")
        other.await("new parse") { !it.loading }
        val until = System.currentTimeMillis() + 500
        val state = other.await("the collection's load to end") { System.currentTimeMillis() > until }
        assertEquals(listOf("Morning", "Evening"), state.items.map { it.title })
        assertFalse(state.collectionMode || state.pagination.hasMore)
    }

    @Test
    fun musicTrackDownloadsItsAudioWithTheDefaults() {
        // A music track defaults to audio only, and its path is the title followed by the artist.
        val model = parsed("au6001")
        assertEquals(OutputType.AudioOnly, model.state.value.outputType)
        model.download()
        assertEquals(ParseEvent.DownloadQueued, model.firstEvent())
        val task = container.downloadRepository.groups.value.single().tasks.single()
        assertEquals(OutputType.AudioOnly to "Rain piano/Rain piano - Quiet Studio.m4a", task.outputType to task.relativePath)
    }

    @Test
    fun articleStartsWithItsTextAndAChoiceOfNoFileQueuesNothing() {
        val fresh = parsed("cv9001")
        assertTrue(fresh.state.value.opusContentEnabled && fresh.state.value.opusImagesEnabled)
        // Content is turned off but images stay on, and the download is still queued.
        fresh.updateExtras { it.copy(opusContentEnabled = false) }
        fresh.download()
        assertEquals(ParseEvent.DownloadQueued, fresh.firstEvent())
        // A download that holds no article leaves the article's choice as it was.
        parsed("BV1b4411c7Tk").apply { download() }.firstEvent()
        // Remembered as they were: images alone.
        val next = parsed("cv9001")
        assertFalse(next.state.value.opusContentEnabled)
        assertTrue(next.state.value.opusImagesEnabled)
        // With both choices off, no group is added: the article download and the video download
        // leave 2 groups. The wait for submission to be null covers the end of the attempt.
        next.updateExtras { it.copy(opusImagesEnabled = false) }
        next.download()
        next.await("submission") { it.submission == null }
        assertEquals(2, container.downloadRepository.groups.value.size)
    }

    @Test
    fun stateRules() {
        val video = MediaItem(MediaType.Video, 0, "p", "u", bvid = "BV1a4411c7Tk", aid = 1, cid = 2)
        // The key uses aid and cid when both are present, and falls back to the bvid and item
        // index otherwise.
        assertEquals(ExtrasTargetKey(MediaType.Video, "aid:1:cid:2"), video.extrasTargetKey())
        assertEquals(ExtrasTargetKey(MediaType.Video, "bvid:BV1a4411c7Tk:index:0"), video.copy(aid = null, cid = null).extrasTargetKey())
        assertEquals(DefaultParseContentSelection(OutputType.AudioVideo, false, false), defaultParseContentSelection(MediaType.Video))
        assertEquals(DefaultParseContentSelection(null, true, true), defaultParseContentSelection(MediaType.Opus))
        // The message is trimmed and the code appended. A message of "0" falls back to the
        // fallback text, and code 0 returns the message alone.
        assertEquals("oops (-352)", formatBiliApiErrorMessage(" oops ", -352, "fallback"))
        assertEquals("fallback (-1)", formatBiliApiErrorMessage("0", -1, "fallback"))
        assertEquals("fine", formatBiliApiErrorMessage("fine", 0, "fallback"))
        val state = ParseUiState(
            items = listOf(video), selectedItemIndices = listOf(0), subtitleEnabled = true, aiSummaryEnabled = true,
            danmakuLiveEnabled = true, selectedImageIds = setOf("cover"), opusImagesEnabled = true,
        )
        // Restricting to Music drops subtitles, AI summary and live danmaku but keeps images.
        // Restricting to Video changes only opusImagesEnabled, which the copy sets back.
        val music = state.restrictExtraSelections(listOf(MediaType.Music))
        assertFalse(music.subtitleEnabled || music.aiSummaryEnabled || music.danmakuLiveEnabled)
        assertEquals(setOf("cover"), music.selectedImageIds)
        assertEquals(state, state.restrictExtraSelections(listOf(MediaType.Video)).copy(opusImagesEnabled = true))
        // With only a video item, the opus image choice resolves to off.
        assertFalse(state.withResolvedOpusImageSelection().opusImagesEnabled)
        // No quality is selected, so there is no stream request key.
        assertNull(state.streamRequestKeyOrNull())
    }

    private fun subtitleLanguageName(lan: String) = com.dorvinia.bilitools.data.subtitleLanguageDisplayName(lan)

    private fun ParseViewModel.firstEvent(): ParseEvent {
        var event: ParseEvent? = null
        // The collector runs on Dispatchers.Main, which under Robolectric only makes progress when
        // the main looper is idled, so the loop keeps idling it. The collector is cancelled either
        // way, and the helper fails with "No event" on timeout.
        val collector = kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.Main).launch { event = events.first() }
        val deadline = System.currentTimeMillis() + 10_000
        while (event == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        collector.cancel()
        return event ?: error("No event")
    }
}

