/*
 * UI tests that launch MainActivity against the stub server and drive it through Compose
 * semantics: switching tabs, the report sheet after a problem exit, QR, password and SMS sign-in,
 * and history paging with filters. The stub server rule comes first, so its server setting is in
 * place before the Compose rule and the activity start, and the server stops only after they are
 * done. Each test opens the activity with launch and closes it with use. waitForText is the usual
 * way to wait for a screen that loads asynchronously. Some tests also call the account and session
 * repositories from the container directly, next to the UI steps.
 */
package com.dorvinia.bilitools.ui

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dorvinia.bilitools.StubServerRule
import com.dorvinia.bilitools.core.getAppContainer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * order = 0 makes this the outer rule, so the server is up before the Compose rule starts and
     * still up while it ends.
     */
    @get:Rule(order = 0)
    val stub = StubServerRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val container get() = context.getAppContainer()

    private fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    /**
     * Matches substrings, waits up to 10 s, and fails the test if no node appears by then.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun tabsSwitchByTapAndByTheLiquidBarsDragAndLaunchesAreCounted() {
        // The clock is held still so the launch animation can be seen before it finishes.
        compose.mainClock.autoAdvance = false
        launch().use {
            // The launch animation plays over the app, then gets out of the way.
            compose.onNodeWithContentDescription("BiliTools").assertExists()
            compose.mainClock.autoAdvance = true
            compose.waitForIdle()
            compose.onNodeWithContentDescription("BiliTools").assertDoesNotExist()
            compose.onNodeWithText("Paste a link or an id").assertExists()
            compose.onNodeWithText("Me").performClick()
            waitForText("See your history and account")
            // Dragging the liquid bar to the left moves its indicator back to Downloads.
            compose.onNode(hasText("Downloads") and isSelected().not()).performTouchInput { swipeLeft(startX = right - 10f, endX = centerX) }
            waitForText("Nothing downloaded yet")
        }
        // launch_count in the easter_eggs preferences is read after the first launch, so it must
        // be 1.
        assertEquals(1, context.getSharedPreferences("easter_eggs", Context.MODE_PRIVATE).getInt("launch_count", 0))
        // With the liquid bar off, a plain tap on Downloads is the path under test.
        container.settingsRepository.update { it.copy(liquidBottomTabsEnabled = false) }
        launch().use {
            compose.onNodeWithText("Downloads").performClick()
            waitForText("Nothing downloaded yet")
        }
    }

    @Test
    fun pendingProblemExitShowsTheReportSheet() {
        // The exit record is built by reflection, from its no-argument constructor and its
        // setters.
        val info = ApplicationExitInfo::class.java.getDeclaredConstructor().newInstance()
        ApplicationExitInfo::class.java.getMethod("setReason", Int::class.java).invoke(info, ApplicationExitInfo.REASON_ANR)
        ApplicationExitInfo::class.java.getMethod("setTimestamp", Long::class.java).invoke(info, 5_000L)
        ApplicationExitInfo::class.java.getMethod("setPackageName", String::class.java).invoke(info, context.packageName)
        // An ANR exit of this package with timestamp 5_000 is added to the shadow ActivityManager,
        // so the app finds it when it starts.
        shadowOf(context.getSystemService(ActivityManager::class.java)).addApplicationExitInfo(info)
        launch().use {
            waitForText("The app stopped unexpectedly")
            // The wording checked here is the one that matches the ANR reason set above.
            compose.onNodeWithText("Last time the app stopped responding", substring = true).assertExists()
        }
    }

    @Test
    fun qrLoginShowsTheAccountAndLogoutAsksFirst() {
        launch().use {
            compose.onNodeWithText("Me").performClick()
            waitForText("See your history and account")
            compose.onNodeWithText("Sign in").performClick()
            // The code is never scanned here, yet the test expects the screen to pass through the
            // scanned state to the signed-in account.
            waitForText("Scanned. Confirm on your phone.")
            waitForText("Stub Viewer")
            compose.onNodeWithText("Lv6").assertExists()
            compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("Sign out"))
            compose.onNodeWithText("Sign out").performClick()
            // The first tap only opens the confirmation, so the session is still signed in while
            // it is shown.
            compose.onNodeWithText("Sign out?").assertExists()
            assertTrue(container.sessionRepository.isLoggedIn)
            // Two nodes now read Sign out, and the second one in node order is expected to be the
            // dialog's confirm button.
            compose.onAllNodesWithText("Sign out")[1].performClick()
            waitForText("See your history and account")
            assertFalse(container.sessionRepository.isLoggedIn)
            // Signing in again starts from a new code.
            compose.onNodeWithText("Sign in").performClick()
            waitForText("Stub Viewer")
        }
    }

    @Test
    fun passwordWithCaptchaAndRiskThenSmsLogin() {
        val accounts = container.accountRepository
        // Even with the captcha answered, this username yields a risk check and no session.
        val risky = runBlocking { accounts.captcha().let { accounts.passwordLogin("risky", "demo123", it.token, "ok") } }
        assertTrue(risky.risk != null && !container.sessionRepository.isLoggedIn)
        launch().use {
            compose.onNodeWithText("Me").performClick()
            waitForText("See your history and account")
            compose.onNodeWithText("Sign in").performClick()
            compose.onNodeWithText("Password").performClick()
            // The first text field takes the username, the second the password.
            compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("risky")
            compose.onAllNodes(hasSetTextAction())[1].performTextReplacement("demo123")
            // This is the Sign in button, not the Password tab or another node with Password in
            // its text.
            compose.onNode(hasText("Sign in") and androidx.compose.ui.test.hasClickAction() and hasText("Password").not()).performClick()
            waitForText("Verify")
            compose.onNodeWithText("Verify").performClick()
            waitForText("Check your phone")
            compose.onNodeWithText("Send code").performClick()
            waitForText("Confirm the check")
            compose.onNodeWithText("Verify").performClick()
            // This waits for the Code field to appear after the check.
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("Code")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(hasSetTextAction() and hasText("Code")).performTextReplacement("123456")
            compose.onNodeWithText("Verify").performClick()
            waitForText("Stub Viewer")
        }
        assertTrue(container.sessionRepository.isLoggedIn)
        // Signs out, then signs in again by SMS through the repository, with country code 86 and
        // the captcha's token.
        runBlocking {
            accounts.logout()
            val key = accounts.captcha().let { accounts.sendSms(86, "13800000000", it.token, "ok") }
            accounts.smsLogin(86, "13800000000", "123456", key)
        }
        assertTrue(container.sessionRepository.isLoggedIn)
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun smsTabOpensAtAPhonesWidthWithEveryCountryAndSignsIn() {
        launch().use {
            compose.onNodeWithText("Me").performClick()
            waitForText("See your history and account")
            compose.onNodeWithText("Sign in").performClick()
            compose.onNodeWithText("SMS").performClick()
            waitForText("✓ +86")
            // The countries that don't fit are in the overflow menu.
            compose.onNodeWithContentDescription("More options").performClick()
            // Only the entry inside the popup is taken, not any node outside it with the same
            // text.
            compose.onNode(hasText("+81 日本") and hasAnyAncestor(isPopup())).performClick()
            waitForText("✓ +81 日本")
            compose.onNode(hasSetTextAction() and hasText("Phone number")).performTextReplacement("13800000000")
            compose.onNodeWithText("Send code").performClick()
            waitForText("Confirm the check")
            compose.onNodeWithText("Verify").performClick()
            compose.onNode(hasSetTextAction() and hasText("Code")).performTextReplacement("123456")
            val signIn = compose.onNode(hasText("Sign in") and hasClickAction())
            // Sign in is polled until it is enabled, since it only becomes usable after the code
            // is entered.
            compose.waitUntil(10_000) { runCatching { signIn.assertIsEnabled() }.isSuccess }
            signIn.performClick()
            waitForText("Stub Viewer")
        }
    }

    @Test
    fun historyPagesFilterAndDownload() {
        launch().use {
            compose.onNodeWithText("Me").performClick()
            waitForText("See your history and account")
            compose.onNodeWithText("Sign in").performClick()
            waitForText("Stub Viewer")
            compose.onNodeWithText("History").performClick()
            waitForText("Today")
            // The pager reads / 3, so the history has three pages.
            compose.onNodeWithText("/ 3", substring = true).assertExists()
            // A page past the last one, entered with Enter, lands on the last page.
            compose.onNode(hasSetTextAction() and hasText("1")).performTextReplacement("9")
            compose.onNode(hasSetTextAction() and hasText("9")).performKeyInput { pressKey(Key.Enter) }
            // Enter should clamp the field to the last page, 3.
            compose.waitUntil(10_000) { compose.onAllNodes(hasSetTextAction() and hasText("3")).fetchSemanticsNodes().isNotEmpty() }
            compose.waitForIdle()
            // The Today group is not on the last page.
            compose.onNodeWithText("Today").assertDoesNotExist()
            compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("Ocean sounds"))
            compose.onNodeWithContentDescription("Filters").performClick()
            // The Today filter cuts the history to a single page, shown as / 1.
            compose.onNode(hasText("Today") and androidx.compose.ui.test.hasClickAction()).performClick()
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("/ 1", substring = true)).fetchSemanticsNodes().isNotEmpty() }
            // The list keeps its scroll position across the filter, and late in the day Today holds
            // four entries, so the newest is scrolled back into view before its Download is tapped.
            compose.onNode(hasScrollToNodeAction() and androidx.compose.ui.test.hasAnyDescendant(androidx.compose.ui.test.hasContentDescription("Download")))
                .performScrollToNode(hasText("Compose in practice"))
            // The first Download button is tapped, and the screen that follows reports how many
            // are chosen.
            compose.onAllNodes(androidx.compose.ui.test.hasContentDescription("Download"))[0].performClick()
            waitForText(" chosen")
        }
    }
}
