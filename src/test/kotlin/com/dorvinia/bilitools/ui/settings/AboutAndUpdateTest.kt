/*
 * Checks the About page and the update and diagnostic flows of SettingsActivity under Robolectric.
 * It covers the mascot and version taps, the three results of the update check, the update sheet's
 * buttons, the APK download service, and saving then clearing a diagnostic report. StubServerRule
 * serves the release feed and APK bytes that the update code fetches. Each test reaches the app's
 * shared objects through getAppContainer, so values written from the UI are read back from the
 * settings repository after the scenario closes. openAbout launches the activity and taps into
 * About before a test body runs, and tap scrolls, clicks and then waits for idle so each assert
 * sees settled state.
 */
package com.dorvinia.bilitools.ui.settings

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dorvinia.bilitools.StubServerRule
import com.dorvinia.bilitools.core.getAppContainer
import com.dorvinia.bilitools.data.UpdateCheckResult
import com.dorvinia.bilitools.stubserver.StubServer
import com.dorvinia.bilitools.ui.diagnostics.PendingDiagnosticReport
import com.dorvinia.bilitools.update.UpdateDownloadService
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AboutAndUpdateTest {
    @get:Rule
    val stub = StubServerRule()

    /**
     * The empty rule starts no activity of its own: each test launches SettingsActivity through
     * ActivityScenario, and the rule finds whatever Compose content that activity sets.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * These are getters, not stored values, so each read goes through the application context of
     * the test that is running.
     */
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val container get() = context.getAppContainer()

    /**
     * The scenario is returned so callers close it with use, and the About page is already open
     * when the test body starts.
     */
    private fun openAbout(): ActivityScenario<SettingsActivity> =
        ActivityScenario.launch(SettingsActivity::class.java).also { tap("About") }

    private fun tap(text: String) {
        // The first node able to scroll to a child is taken as the page's list. Scrolling before
        // the click lets rows below the fold be found by text, and the scroll fails the test if no
        // row has that text.
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text))
        compose.onNodeWithText(text).performClick()
        // Waiting for idle lets the recomposition, toasts or navigation caused by the click settle
        // before the next assert reads them.
        compose.waitForIdle()
    }

    @Test
    fun mascotTapsReachThePokeLine() {
        openAbout().use {
            // The line shows for a while; the clock stands still so the check sees it.
            compose.mainClock.autoAdvance = false
            // Five quick taps are what the test expects to bring up the poke line.
            repeat(5) { compose.onNodeWithContentDescription("Mascot").performClick() }
            compose.mainClock.advanceTimeBy(100)
            compose.onNodeWithText("Hey, that tickles.").assertExists()
        }
    }

    @Test
    fun versionTapsUnlockDeveloperOptions() {
        openAbout().use {
            // Three taps leave four to go, so seven taps in all turn the options on, and an eighth
            // finds them already on.
            repeat(3) { tap("Version") }
            assertEquals("4 steps from developer options", ShadowToast.getTextOfLatestToast())
            repeat(4) { tap("Version") }
            assertEquals("Developer options are on", ShadowToast.getTextOfLatestToast())
            assertTrue(container.settingsRepository.settings.value.developerOptionsEnabled)
            tap("Version")
            assertEquals("Developer options are already on", ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun updateCheckGivesEachResult() = runBlocking {
        // The cast throws, and so fails the test, if the check gives any other result. The stub
        // feed offers 1.2.0 against the installed 1.0.0, with a 200 000-byte APK asset.
        val result = container.updateRepository.checkForUpdate() as UpdateCheckResult.UpdateAvailable
        assertEquals("1.2.0", result.release.versionName)
        assertEquals("1.0.0", result.currentVersion)
        assertEquals(200_000L, result.release.apkAsset?.sizeBytes)
        // Marking the offered version as ignored turns the same feed into UpToDate.
        container.settingsRepository.setIgnoredUpdateVersion("1.2.0")
        assertEquals(UpdateCheckResult.UpToDate, container.updateRepository.checkForUpdate())
        // Stopping the server comes last because any check after it can only fail. The failed
        // request is expected to come back as Failed rather than throw out of checkForUpdate.
        stub.server.stop()
        assertTrue(container.updateRepository.checkForUpdate() is UpdateCheckResult.Failed)
    }

    @Test
    fun updateSheetActions() {
        openAbout().use {
            tap("Check for updates")
            // The check runs asynchronously against the stub server, so the test waits up to five
            // seconds for the sheet's heading before asserting on it.
            compose.waitUntil(5_000) { compose.onAllNodes(hasText("What's new")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("v1.2.0 is available").assertExists()
            compose.onNodeWithText("What's new").assertExists()
            compose.onNodeWithText("Download").performClick()
            // Download starts a service rather than an activity. The shadow application records
            // the intent, and its URL extra must point at the stub server's APK path.
            val start = shadowOf(context as android.app.Application).nextStartedService
            assertEquals(UpdateDownloadService.ACTION_START, start.action)
            assertEquals("${stub.server.baseUrl}/releases/download/v1.2.0/bilitools-1.2.0.apk", start.getStringExtra("extra_apk_download_url"))
            compose.onNodeWithText("Release page").performClick()
            // The view intent is recorded on the activity's shadow, so it is read inside
            // onActivity.
            it.onActivity { activity ->
                val view = shadowOf(activity).nextStartedActivity
                assertEquals(Intent.ACTION_VIEW, view.action)
                assertEquals("${stub.server.baseUrl}/releases/tag/v1.2.0", view.dataString)
            }
            // Ignoring dismisses the sheet. The stored version is checked after the scenario
            // closes.
            compose.onNodeWithText("Ignore this version").performClick()
            compose.waitForIdle()
            compose.onNodeWithText("What's new").assertDoesNotExist()
        }
        assertEquals("1.2.0", container.settingsRepository.settings.value.ignoredUpdateVersion)
    }

    @Test
    fun serviceDownloadsTheApk() {
        val url = "${stub.server.baseUrl}/releases/download/v1.2.0/bilitools-1.2.0.apk"
        val intent = Intent(context, UpdateDownloadService::class.java)
            .setAction(UpdateDownloadService.ACTION_START)
            .putExtra("extra_apk_download_url", url)
            .putExtra("extra_apk_file_name", "bilitools-1.2.0.apk")
            .putExtra("extra_apk_size_bytes", 200_000L)
        // onStartCommand is driven directly with flags 0 and start id 1, without a real service
        // start.
        Robolectric.buildService(UpdateDownloadService::class.java, intent).create().startCommand(0, 1)
        // isDownloading is already true when startCommand returns, so the transfer carries on off
        // the test thread. The loop polls it every 20 ms for up to 10 s.
        assertTrue(UpdateDownloadService.isDownloading)
        val deadline = System.currentTimeMillis() + 10_000
        while (UpdateDownloadService.isDownloading && System.currentTimeMillis() < deadline) Thread.sleep(20)
        val apk = File(context.filesDir, "updates/bilitools-1.2.0.apk")
        // The stub server builds its bytes from the file name and size, so the same call rebuilds
        // the expected content, and the comparison checks every byte that landed in
        // filesDir/updates.
        assertArrayEquals(StubServer.generatedBytes("bilitools-1.2.0.apk", 200_000), apk.readBytes())
    }

    @Test
    fun reportIsSavedForAProblemExitThenCleared() {
        val manager = context.getSystemService(ActivityManager::class.java)
        // Reflection reaches the constructor and setters of ApplicationExitInfo, which the public
        // SDK does not expose. The entry is a crash at timestamp 1000 for this app's own package.
        shadowOf(manager).addApplicationExitInfo(
            ApplicationExitInfo::class.java.getDeclaredConstructor().newInstance().apply {
                javaClass.getMethod("setReason", Int::class.java).invoke(this, ApplicationExitInfo.REASON_CRASH)
                javaClass.getMethod("setTimestamp", Long::class.java).invoke(this, 1_000L)
                javaClass.getMethod("setPackageName", String::class.java).invoke(this, context.packageName)
            },
        )
        val saved = File(context.cacheDir, "saved-report.txt")
        // This registry answers every launch at once with the cache file's Uri, so the save picker
        // hands back saved without any picker UI.
        val registryOwner = object : ActivityResultRegistryOwner {
            override val activityResultRegistry = object : ActivityResultRegistry() {
                override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                    dispatchResult(requestCode, Uri.fromFile(saved))
                }
            }
        }
        ActivityScenario.launch(SettingsActivity::class.java).use { scenario ->
            scenario.onActivity {
                // setContent swaps the settings screen for PendingDiagnosticReport alone, wrapped
                // so its result launcher uses the registry above.
                it.setContent {
                    CompositionLocalProvider(LocalActivityResultRegistryOwner provides registryOwner) {
                        PendingDiagnosticReport(container.diagnosticExitHistory)
                    }
                }
            }
            // The prompt appears only after the exit history has picked up the crash, so the test
            // waits for it rather than asserting at once.
            compose.waitUntil(5_000) { compose.onAllNodes(hasText("The app stopped unexpectedly")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Save report").performClick()
            compose.waitUntil(5_000) { ShadowToast.getTextOfLatestToast() == "Diagnostic report saved" }
            compose.waitForIdle()
        }
        // After saving, the chosen file names the exit reason, the pending problem is consumed,
        // and the app's own report file stays until it is cleared from About.
        assertTrue(saved.readText().contains("Exit: crash"))
        assertNull(runBlocking { container.diagnosticExitHistory.pendingProblem() })
        assertTrue(container.diagnosticReportRepository.reportFile.exists())
        openAbout().use {
            tap("Clear diagnostic report")
            compose.waitUntil(5_000) { ShadowToast.getTextOfLatestToast() == "Diagnostic report cleared" }
        }
        assertFalse(container.diagnosticReportRepository.reportFile.exists())
    }
}
