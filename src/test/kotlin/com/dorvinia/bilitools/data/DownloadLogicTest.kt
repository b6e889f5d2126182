/*
 * Unit tests of the download rules that need no Android runtime: how saved task states come back
 * after a restart, which stream a retry picks, how a download moves between source URLs, how
 * subtitle requests become tasks, how category ids become names, and how quality mode and
 * preference memory read their settings. Each test builds its own inputs and calls the rule
 * objects or functions directly, so no state is shared and the tests can run in any order.
 */
package com.dorvinia.bilitools.data

import com.dorvinia.bilitools.data.model.AudioStream
import com.dorvinia.bilitools.data.model.DownloadExtraTaskOperation
import com.dorvinia.bilitools.data.model.DownloadExtraTaskSpec
import com.dorvinia.bilitools.data.model.DownloadStatus
import com.dorvinia.bilitools.data.model.MediaCategory
import com.dorvinia.bilitools.data.model.StreamFormat
import com.dorvinia.bilitools.data.model.SubtitleInfo
import com.dorvinia.bilitools.data.model.SubtitleTrackEmbedding
import com.dorvinia.bilitools.data.model.VideoCodec
import com.dorvinia.bilitools.data.model.VideoStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DownloadLogicTest {
    @Test
    fun restartPolicyPausesQueuedAndFailsInterruptedWork() {
        // A task still waiting in the queue comes back as a pause made by the user, so it is not
        // started again on its own, and it is not marked as interrupted.
        assertEquals(
            RestoredDownloadLifecycle(DownloadStatus.Paused, userPaused = true, interruptedBySystem = false),
            DownloadRestartPolicy.restore(DownloadStatus.Pending, userPaused = false),
        )
        // Work that was under way, whether downloading or merging, comes back as Failed and marked
        // as interrupted by the system, with no user pause.
        for (status in listOf(DownloadStatus.Running, DownloadStatus.Merging)) {
            assertEquals(
                RestoredDownloadLifecycle(DownloadStatus.Failed, userPaused = false, interruptedBySystem = true),
                DownloadRestartPolicy.restore(status, userPaused = false),
            )
        }
        // A pause the system made counts as an interruption; the user's own pause stays.
        assertTrue(DownloadRestartPolicy.restore(DownloadStatus.Paused, userPaused = false).interruptedBySystem)
        // A pause the user made comes back exactly as it was saved.
        assertEquals(
            RestoredDownloadLifecycle(DownloadStatus.Paused, userPaused = true, interruptedBySystem = false),
            DownloadRestartPolicy.restore(DownloadStatus.Paused, userPaused = true),
        )
        // A finished task keeps its status; only the status is checked here.
        assertEquals(DownloadStatus.Success, DownloadRestartPolicy.restore(DownloadStatus.Success, false).status)
    }

    @Test
    fun retryPicksTheSameResolutionAndCodec() {
        // Three of these streams share resolution id 80, and two of those are HEVC, so the choice
        // is between hevcLow and hevcHigh.
        val hevcLow = VideoStream(80, StreamFormat.Dash, VideoCodec.Hevc, 1_000)
        val hevcHigh = VideoStream(80, StreamFormat.Dash, VideoCodec.Hevc, 2_000)
        val avc = VideoStream(80, StreamFormat.Dash, VideoCodec.Avc, 3_000)
        val other = VideoStream(64, StreamFormat.Dash, VideoCodec.Hevc, 9_000)
        // hevcHigh is expected because 2_000 beats 1_000, while avc loses on codec despite its
        // 3_000 and other loses on resolution despite its 9_000; the list order does not decide
        // it.
        assertEquals(hevcHigh, selectRetryVideoStream(listOf(hevcLow, avc, hevcHigh, other), 80, VideoCodec.Hevc))
        // A DASH stream needs a codec to match; a progressive one without a codec counts as AVC.
        assertNull(selectRetryVideoStream(listOf(avc), 80, null))
        // No codec and no bandwidth at all, which is the case the comment above covers.
        val progressive = VideoStream(80, StreamFormat.Progressive, null, null)
        assertEquals(progressive, selectRetryVideoStream(listOf(progressive), 80, VideoCodec.Avc))
        // Only the two streams with id 30280 can match, and the 320 one is expected over the 192
        // one; the 30216 stream is ignored despite its 999.
        assertEquals(
            AudioStream(30280, 320),
            selectRetryAudioStream(listOf(AudioStream(30280, 192), AudioStream(30280, 320), AudioStream(30216, 999)), 30280),
        )
    }

    @Test
    fun sourceRotationTriesNewNodesThenTheFastestMeasured() {
        // a and a2 share the host and port a.example:80, so they count as one node; b is a second
        // node.
        val a = "http://a.example:80/v.m4s"
        val a2 = "http://a.example:80/v2.m4s"
        val b = "http://b.example:80/v.m4s"
        val rotation = DownloadSourceRotation(listOf(a, a2, b))
        // The first source is the first URL of the list.
        assertEquals(a, rotation.first())
        // A slow source moves to the first candidate on a node not yet measured.
        assertTrue(rotation.leaveForSpeed(a, 100))
        // b is expected rather than a2, because a2 sits on the node a has just measured.
        assertEquals(b, rotation.takeSpeedSwitchTarget())
        // With no untested node left, only a source at least twice as fast is worth a switch, once.
        assertTrue(rotation.leaveForSpeed(b, 40))
        // a last reported 100, which is 2.5 times b's 40, so it clears the twice-as-fast bar.
        assertEquals(a, rotation.takeSpeedSwitchTarget())
        // Here false means no further speed switch is made after the one already used.
        assertFalse(rotation.leaveForSpeed(a, 1))
        // A failure takes the next untried source, then the fastest measured one.
        assertEquals(a2, rotation.afterFailure(a))
        // With all three tried, the speeds passed in last were 1 for a and 40 for b, so b is the
        // fastest measured.
        assertEquals(b, rotation.afterFailure(a2))
    }

    @Test
    fun subtitleDiscoveryPlansOneTaskPerLanguage() {
        val zh = SubtitleInfo("zh-CN", "中文", "https://cdn/zh.json")
        val en = SubtitleInfo("en-US", "English", "https://cdn/en.json")
        // The selection asks for ja twice and lists ja before zh-CN.
        val spec = DownloadExtraTaskSpec(
            operationKind = DownloadExtraTaskOperation.SubtitleDiscovery,
            subtitleSelection = SubtitleTrackEmbedding(listOf("en-US", "ja", "zh-CN", "ja")),
        )
        val tasks = planSubtitleDiscovery(listOf(zh, en), spec)
        // Languages that have a track come first, in the selection's order; the missing ja comes
        // last, and only once.
        assertEquals(listOf("en-US", "zh-CN", "ja"), tasks.map { it.subtitle.lan })
        // The task for en-US carries the track it found, with its URL.
        assertEquals(en, tasks[0].subtitle)
        // A language no track has yet is looked for by name, with no URL.
        assertEquals(SubtitleInfo("ja", subtitleLanguageDisplayName("ja"), ""), tasks[2].subtitle)
        // Each task embeds only its own language, while the full selection is kept as it was asked
        // for.
        assertEquals(listOf("ja"), tasks[2].spec.subtitleTrackEmbedding.languages)
        assertEquals(spec.subtitleSelection, tasks[2].spec.subtitleSelection)
    }

    @Test
    fun categoriesResolveFromBothTables() {
        // Both legacy ids resolve to a parent and child name, and only id 39 is marked offline.
        assertEquals(MediaCategory("游戏 > 单机游戏", offline = false), VideoCategoryCatalog.legacyCategory(17, null))
        assertEquals(MediaCategory("知识 > 演讲·公开课", offline = true), VideoCategoryCatalog.legacyCategory(39, null))
        // Modern ids come from a second table; 1008 is a top-level name with no child.
        assertEquals(MediaCategory("游戏", offline = false), VideoCategoryCatalog.modernCategory(1008, null))
        assertEquals("游戏 > 射击游戏", VideoCategoryCatalog.modernCategory(2071, null)?.name)
        // An id from the modern table is not found in the legacy one, and with no fallback name
        // the result is null.
        assertNull(VideoCategoryCatalog.legacyCategory(1008, null))
        // An id in neither table falls back to the name passed in, and is not marked offline.
        assertEquals(MediaCategory("X", offline = false), VideoCategoryCatalog.legacyCategory(9999, "X"))
    }

    @Test
    fun qualityModeAndPreferenceMemoryRules() {
        // Only "fixed" selects Fixed here; both "best" and a missing value lead to Highest.
        assertEquals(DownloadQualityMode.Fixed, DownloadQualityMode.fromValue("fixed"))
        assertEquals(DownloadQualityMode.Highest, DownloadQualityMode.fromValue("best"))
        assertEquals(DownloadQualityMode.Highest, DownloadQualityMode.fromValue(null))
        // Only enabled is left at its default here, so the next assertion holds only if that
        // default is true.
        val memory = DownloadPreferenceMemorySettings(groups = setOf(DownloadPreferenceGroup.Nfo))
        assertTrue(memory.remembers(DownloadPreferenceGroup.Nfo))
        assertFalse(memory.remembers(DownloadPreferenceGroup.Images))
        // Turning memory off means no group is remembered, even one listed in groups.
        assertFalse(memory.copy(enabled = false).remembers(DownloadPreferenceGroup.Nfo))
    }
}
