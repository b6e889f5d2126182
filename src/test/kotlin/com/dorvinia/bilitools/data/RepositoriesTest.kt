/*
 * Checks two repositories against the app's stored data under Robolectric: the easter-egg
 * repository, with its copy for every language, its launch and download milestones and what it
 * keeps pending, and the settings repository, with values that must outlast the instance that
 * wrote them. Most checks create a new repository to read back, so a value that was only held in
 * memory would fail them.
 */
package com.dorvinia.bilitools.data

import android.content.Context
import android.os.LocaleList
import androidx.test.core.app.ApplicationProvider
import com.dorvinia.bilitools.core.naming.NamingShape
import com.dorvinia.bilitools.core.naming.NamingTemplateScope
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RepositoriesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun eggCopyParsesForEveryLanguage() {
        assertEquals(EggCopyLanguage.TraditionalChinese, EggCopyLanguage.resolve(LocaleList.forLanguageTags("zh-TW")))
        // French is not one of the copy languages, so the expected result is English.
        assertEquals(EggCopyLanguage.English, EggCopyLanguage.resolve(LocaleList.forLanguageTags("fr-FR,en-GB")))
        val repository = EasterEggRepository(context)
        // Every language's copy must hold both kinds of tips, a text for every launch and download
        // milestone, and mascot pokes at 5, 8, 12 and 15.
        for (language in EggCopyLanguage.entries) {
            val copy = repository.copy(language)
            assertTrue(copy.lateNightTips.isNotEmpty() && copy.aprilFoolsTips.isNotEmpty())
            for (count in EasterEggRepository.LAUNCH_MILESTONES) assertTrue(copy.milestone(EggMilestone.Launch(count)) != null)
            for (count in EasterEggRepository.DOWNLOAD_MILESTONES) assertTrue(copy.milestone(EggMilestone.Downloads(count)) != null)
            assertTrue(listOf(5, 8, 12, 15).all { it in copy.mascot.pokes })
        }
        // Copy JSON that lacks the required fields is expected to throw JSONException.
        assertThrows(JSONException::class.java) { EasterEggCopy.parse("""{"tips": []}""") }
    }

    @Test
    fun launchesAndDownloadsReachMilestonesOnce() {
        val repository = EasterEggRepository(context)
        // 99 launches reach no milestone.
        repeat(99) { repository.recordAppLaunch() }
        assertNull(repository.takePendingMilestone())
        repository.recordAppLaunch()
        // The 100th launch yields Launch(100), and taking it clears it, so the next take is null.
        assertEquals(EggMilestone.Launch(100), repository.takePendingMilestone())
        assertNull(repository.takePendingMilestone())
        repository.recordMediaDownloaded(EasterEggRepository.TERABYTE)
        // Crossing a terabyte wins over the first-download milestone of the same call.
        assertEquals(EggMilestone.Terabyte, EasterEggRepository(context).takePendingMilestone())
    }

    @Test
    fun settingsSurviveANewRepository() {
        // Theme, download limit and a naming template are written in one update.
        SettingsRepository(context).update {
            it.copy(
                themeColor = AppThemeColor.Green,
                maxConcurrentDownloads = 5,
                naming = it.naming.copy(templates = mapOf(NamingShape.Bangumi to mapOf(NamingTemplateScope.File to "{title}"))),
            )
        }
        // The ignored update version is set through a separate call on another instance.
        SettingsRepository(context).setIgnoredUpdateVersion("2.0.0")
        // A third instance reads all four values back.
        val settings = SettingsRepository(context).settings.value
        assertEquals(AppThemeColor.Green, settings.themeColor)
        assertEquals(5, settings.maxConcurrentDownloads)
        assertEquals("{title}", settings.naming.templates[NamingShape.Bangumi]?.get(NamingTemplateScope.File))
        assertEquals("2.0.0", settings.ignoredUpdateVersion)
    }
}
