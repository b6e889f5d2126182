/*
 * Walks the settings pages of SettingsActivity under Robolectric and checks that each control
 * writes the expected field of AppSettings in the app container's settings repository. Tests find
 * controls by their visible labels through scrollTo, tap, toggle and setSlider, and most read the
 * settings only after the ActivityScenario closes. Some tests change the repository between two
 * launches to show a page reacting to stored values. Others check effects beyond the page itself:
 * the app locales, the Material colour scheme, licence text and back navigation.
 */
package com.dorvinia.bilitools.ui.settings

import android.content.Context
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dorvinia.bilitools.R
import com.dorvinia.bilitools.core.getAppContainer
import com.dorvinia.bilitools.core.naming.NamingShape
import com.dorvinia.bilitools.core.naming.NamingTemplateScope
import com.dorvinia.bilitools.data.AppSettings
import com.dorvinia.bilitools.data.AppThemeColor
import com.dorvinia.bilitools.data.DownloadPreferenceGroup
import com.dorvinia.bilitools.data.DownloadQualityMode
import com.dorvinia.bilitools.data.HapticFeedbackLevel
import com.dorvinia.bilitools.ui.theme.BiliToolsTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    /**
     * The empty rule opens nothing itself; it attaches to the Compose content of whichever
     * activity the test launches.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Both are getters, so each read fetches the live repository. settings takes a snapshot of the
     * value at the moment of the call, so asserts made after use see what the screens wrote.
     */
    private val repository get() = ApplicationProvider.getApplicationContext<Context>().getAppContainer().settingsRepository
    private val settings: AppSettings get() = repository.settings.value

    private fun launch(): ActivityScenario<SettingsActivity> = ActivityScenario.launch(SettingsActivity::class.java)

    /**
     * The first node able to scroll to a child is treated as the page's list, so rows further down
     * can be reached by their text.
     */
    private fun scrollTo(text: String) =
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text))

    /** Scrolls the page's list to the text, then taps it. */
    private fun tap(text: String) {
        scrollTo(text)
        compose.onNodeWithText(text).performClick()
        compose.waitForIdle()
    }

    /**
     * Matching on text plus isToggleable picks the switch node rather than a plain label with the
     * same words. let drops the scroll result.
     */
    private fun toggle(text: String) = scrollTo(text).let { compose.onNode(hasText(text) and isToggleable()) }

    private fun setSlider(title: String, raw: Float) {
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(title))
        // SetProgress hands the raw value to the slider's semantics handler. The tests pass values
        // between steps to see where it settles, for example 3.6 ending up as 4.
        compose.onNodeWithContentDescription(title).performSemanticsAction(SemanticsActions.SetProgress) { it(raw) }
        compose.waitForIdle()
    }

    @Test
    fun generalPageSwitchesAndChoices() {
        launch().use {
            tap("General")
            // Tapping the row flips its switch, here from on to off as the next line expects.
            tap("Home tips")
            toggle("Home tips").assertIsOff()
            // This Off is the haptic feedback level choice, stored as HapticFeedbackLevel.Off.
            tap("Off")
            tap("Live download notification")
        }
        assertFalse(settings.homeTipsEnabled)
        assertEquals(HapticFeedbackLevel.Off, settings.hapticFeedbackLevel)
        assertTrue(settings.liveActivityStyleNotificationEnabled)
    }

    @Test
    fun downloadPageSettlesSliderOnAStep() {
        launch().use {
            tap("Downloads")
            // A raw 3.6 settles on 4, shown as "4 at a time" and stored as maxConcurrentDownloads
            // = 4.
            setSlider("Downloads at once", 3.6f)
            compose.onNodeWithText("4 at a time").assertExists()
            tap("Audio to MP3")
        }
        assertEquals(4, settings.maxConcurrentDownloads)
        assertTrue(settings.convertAudioToMp3)
    }

    @Test
    fun metadataPageFollowsAddMetadata() {
        launch().use {
            tap("Downloads")
            tap("Metadata options")
            tap("Embed cover")
            toggle("Embed cover").assertIsOff()
        }
        assertFalse(settings.metadata.embedCover)
        // The repository is changed between launches, so the second launch reads addMetadata =
        // false and shows the child switches disabled under a hint.
        repository.update { it.copy(addMetadata = false) }
        launch().use {
            tap("Downloads")
            tap("Metadata options")
            compose.onNodeWithText("Turn on Add metadata to use these options.").assertExists()
            toggle("Uploader as artist").assertIsNotEnabled()
        }
    }

    @Test
    fun namingTemplateIsSavedAndReset() {
        launch().use {
            tap("Downloads")
            tap("File naming")
            tap("Bangumi")
            compose.onNode(hasText("File template")).performTextReplacement("E{index} {title}")
            // onAllNodes lists matches in tree order, so [1] takes the second node with the text
            // Save. The semantics OnClick fires it without a touch gesture.
            compose.onAllNodes(hasText("Save"))[1].performSemanticsAction(SemanticsActions.OnClick)
            compose.waitForIdle()
            assertEquals("E{index} {title}", settings.naming.templates[NamingShape.Bangumi]?.get(NamingTemplateScope.File))
            compose.onAllNodes(hasText("Reset"))[1].performSemanticsAction(SemanticsActions.OnClick)
            compose.waitForIdle()
            // After Reset the field shows the shape's default template, and the templates map ends
            // up empty, so resetting removes the entry rather than storing the default.
            compose.onNodeWithText(NamingShape.Bangumi.defaultTemplate(NamingTemplateScope.File)).assertExists()
            tap("Always")
        }
        assertTrue(settings.naming.templates.isEmpty())
        assertEquals(com.dorvinia.bilitools.data.TopLevelFolderMode.Always, settings.naming.topLevelFolderMode)
    }

    @Test
    fun languageChoiceSetsTheAppLocalesAndTheScreensFollow() {
        launch().use { scenario ->
            tap("Language")
            tap("English")
            // The application locales are read inside onActivity so they are checked on the
            // activity's thread after the choice.
            scenario.onActivity { assertEquals("en", AppCompatDelegate.getApplicationLocales().toLanguageTags()) }
            tap("简体中文")
            scenario.onActivity { assertEquals("zh-Hans", AppCompatDelegate.getApplicationLocales().toLanguageTags()) }
        }
        // MainActivity is launched to show that the locale chosen here reaches other screens; its
        // Chinese home label must appear within five seconds.
        ActivityScenario.launch(com.dorvinia.bilitools.ui.MainActivity::class.java).use {
            compose.waitUntil(5_000) { compose.onAllNodes(hasText("首页")).fetchSemanticsNodes().isNotEmpty() }
        }
        launch().use {
            // From here the UI is in Simplified Chinese, so rows are found by their Chinese
            // labels. Picking Traditional is then checked on a fresh launch.
            tap("语言")
            tap("繁體中文")
        }
        launch().use { compose.onNodeWithText("應用程式的語言").assertExists() }
    }

    @Test
    fun preferenceMemoryGroupsFollowTheSwitch() {
        launch().use {
            tap("Downloads")
            tap("Remember choices")
            // NFO is unticked while memory is still on, and the group set is expected to keep that
            // change after the master switch turns off, with its group switches disabled.
            tap("NFO")
            tap("Remember download choices")
            compose.onNodeWithText("Every download starts from the defaults.").assertExists()
            toggle("Images").assertIsNotEnabled()
        }
        assertFalse(settings.downloadPreferenceMemory.enabled)
        assertFalse(DownloadPreferenceGroup.Nfo in settings.downloadPreferenceMemory.groups)
    }

    @Test
    fun fixedQualityShowsItsSliders() {
        launch().use {
            tap("Downloads")
            tap("Default quality")
            tap("Fixed")
            // A raw 1.8 settles on 720P, which the settings hold as resolutionId 64.
            setSlider("Resolution", 1.8f)
            compose.onNodeWithText("720P").assertExists()
            tap("HEVC")
        }
        assertEquals(DownloadQualityMode.Fixed, settings.defaultDownloadQuality.mode)
        assertEquals(64, settings.defaultDownloadQuality.resolutionId)
        assertEquals(com.dorvinia.bilitools.data.DefaultDownloadVideoCodec.Hevc, settings.defaultDownloadQuality.codec)
    }

    @Test
    fun developerPageShowsOnlyWhenEnabled() {
        // The page is absent until developerOptionsEnabled is set through the repository.
        launch().use { compose.onNodeWithText("Developer options").assertDoesNotExist() }
        repository.update { it.copy(developerOptionsEnabled = true) }
        launch().use {
            tap("Developer options")
            tap("Glass debug on Downloads")
            toggle("Glass debug on Downloads").assertIsOn()
        }
        assertTrue(settings.downloadsGlassDebugEnabled)
    }

    @Test
    fun appearanceThemeColourReachesTheColourScheme() {
        launch().use {
            tap("Appearance")
            compose.onNodeWithContentDescription("Green theme colour").performClick()
            compose.waitForIdle()
            tap("Liquid bottom tabs")
        }
        assertEquals(AppThemeColor.Green, settings.themeColor)
        assertFalse(settings.liquidBottomTabsEnabled)
        // These are assigned during composition. waitForIdle makes sure composition has run before
        // they are read after the scenario closes.
        var primary = Color.Unspecified
        var green = Color.Unspecified
        launch().use { scenario ->
            scenario.onActivity {
                it.setContent {
                    BiliToolsTheme(settings) {
                        primary = MaterialTheme.colorScheme.primary
                        green = colorResource(R.color.theme_green)
                    }
                }
            }
            compose.waitForIdle()
        }
        // Choosing Green must make the theme's primary colour equal the theme_green resource.
        assertEquals(green, primary)
    }

    @Test
    fun licencesOpenTheirText() {
        launch().use {
            tap("Open source licences")
            tap("OkHttp")
            // A substring match is used because the licence is one long text.
            compose.onNodeWithText("TERMS AND CONDITIONS", substring = true).assertExists()
        }
    }

    @Test
    fun backPopsPagesThenFinishes() {
        launch().use { scenario ->
            tap("Downloads")
            tap("Metadata options")
            // After recreate the Metadata page is still open, so the page stack survives the
            // activity being rebuilt.
            scenario.recreate()
            compose.onNodeWithText("Embed cover").assertExists()
            // Each back press pops one page: Metadata returns to Downloads, then Downloads returns
            // to the root list.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.waitForIdle()
            compose.onNodeWithText("Audio to MP3").assertExists()
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.waitForIdle()
            compose.onNodeWithText("General").assertExists()
            // At the root, the top bar's back button, described as 返回, finishes the activity
            // instead of popping a page.
            compose.onNodeWithContentDescription("返回").performClick()
            compose.waitForIdle()
            scenario.onActivity { assertTrue(it.isFinishing) }
        }
    }
}
