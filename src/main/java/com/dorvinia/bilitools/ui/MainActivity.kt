/*
 * The launcher: Home, Downloads and Me as tabs; History and Login open from Me, Settings as its own
 * activity.
 */
package com.dorvinia.bilitools.ui

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import com.dorvinia.bilitools.R
import com.dorvinia.bilitools.core.getAppContainer
import com.dorvinia.bilitools.ui.diagnostics.PendingDiagnosticReport
import com.dorvinia.bilitools.ui.downloads.DownloadsScreen
import com.dorvinia.bilitools.ui.eggs.BiliTvMascot
import com.dorvinia.bilitools.ui.eggs.rememberBiliTvMascotState
import com.dorvinia.bilitools.ui.history.HistoryScreen
import com.dorvinia.bilitools.ui.history.HistoryViewModel
import com.dorvinia.bilitools.ui.liquidtabs.LiquidBottomTabs
import com.dorvinia.bilitools.ui.liquidtabs.LiquidTab
import com.dorvinia.bilitools.ui.login.LoginScreen
import com.dorvinia.bilitools.ui.login.LoginViewModel
import com.dorvinia.bilitools.ui.me.MeScreen
import com.dorvinia.bilitools.ui.parse.ParseRoute
import com.dorvinia.bilitools.ui.parse.ParseViewModel
import com.dorvinia.bilitools.ui.settings.SettingsActivity
import com.dorvinia.bilitools.ui.theme.BiliToolsTheme

class MainActivity : AppCompatActivity() {
    /**
     * Lazy, so applicationContext is first read once the activity is attached; this one factory
     * serves all three view models.
     */
    private val factory by lazy { AppViewModelFactory(applicationContext.getAppContainer()) }
    /**
     * viewModels keeps the instance across configuration changes; the factory is asked only when
     * no instance exists yet.
     */
    private val parseViewModel: ParseViewModel by viewModels { factory }
    private val historyViewModel: HistoryViewModel by viewModels { factory }
    private val loginViewModel: LoginViewModel by viewModels { factory }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate so the overlays are in place before the activity's base
        // setup runs.
        applySettingsThemeOverlays()
        super.onCreate(savedInstanceState)
        val container = applicationContext.getAppContainer()
        // savedInstanceState is null only on a fresh start, so a rotation or a restore does not
        // count as another launch.
        if (savedInstanceState == null) container.easterEggRepository.recordAppLaunch()
        setContent {
            // Any change to the settings recomposes from here, so the theme and the tab bar
            // options take effect at once.
            val settings by container.settingsRepository.settings.collectAsState()
            BiliToolsTheme(settings) {
                // rememberSaveable keeps the tab and the open page across rotation and process
                // recreation.
                var tab by rememberSaveable { mutableStateOf(MainTab.Home) }
                var page by rememberSaveable { mutableStateOf<MainPage?>(null) }
                // Back closes an open page; with no page open, back is left to the activity's
                // default handling.
                BackHandler(enabled = page != null) { page = null }
                when (page) {
                    // Picking a history entry closes the page, moves to Home and starts parsing
                    // there, so the result shows on the Home tab.
                    MainPage.History -> HistoryScreen(historyViewModel, onBack = { page = null }, onDownload = { link ->
                        page = null
                        tab = MainTab.Home
                        parseViewModel.parse(link)
                    })
                    MainPage.Login -> LoginScreen(loginViewModel, onBack = { page = null }, onLoggedIn = { page = null })
                    // An open page replaces the whole scaffold, so the tab bar is hidden while
                    // History or Login is shown.
                    null -> Scaffold(
                        bottomBar = {
                            MainTabs(tab, settings.liquidBottomTabsEnabled, settings.liquidBarWidthFraction, settings.liquidGlassPanelsEnabled) { tab = it }
                        },
                    ) { padding ->
                        Box(Modifier.fillMaxSize().padding(padding)) {
                            when (tab) {
                                // ParseRoute is composed only while Home is selected, so it is
                                // always active when present.
                                MainTab.Home -> ParseRoute(parseViewModel, isActive = true)
                                MainTab.Downloads -> DownloadsScreen(onOpenHome = { tab = MainTab.Home })
                                // Settings opens as a separate activity rather than as a page, so
                                // the back key leaves it through the system back stack.
                                MainTab.Me -> MeScreen(
                                    onOpenLogin = { page = MainPage.Login },
                                    onOpenHistory = { page = MainPage.History },
                                    onOpenSettings = { startActivity(Intent(this@MainActivity, SettingsActivity::class.java)) },
                                )
                            }
                        }
                    }
                }
                // Sits outside the page switch, so a pending report can appear whatever page or
                // tab is showing.
                PendingDiagnosticReport(container.diagnosticExitHistory)
                // Starts true only on a fresh start with the setting on; once the splash ends, the
                // saved false keeps it from playing again after rotation.
                var splash by rememberSaveable { mutableStateOf(savedInstanceState == null && settings.launchSplashAnimationEnabled) }
                // Composed last, so it lies over everything else until onDone clears the flag.
                if (splash) LaunchSplash { splash = false }
            }
        }
    }
}

/** The mascot switches on and hops once over the app as it starts. */
@Composable
private fun LaunchSplash(onDone: () -> Unit) {
    val mascot = rememberBiliTvMascotState()
    // The steps run in order, and onDone runs only after the hop ends; if the splash leaves
    // composition first, the effect is cancelled and onDone is not called.
    LaunchedEffect(mascot) {
        mascot.turnOn()
        mascot.hop(height = 0.6f)
        onDone()
    }
    // The mascot has no text, so the app's name labels the splash for accessibility services.
    val label = stringResource(R.string.app_name)
    Box(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surface).semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) { BiliTvMascot(mascot, Modifier.size(96.dp)) }
}

/**
 * The order of the entries is the order of the tabs, and the liquid bar uses ordinal as the tab's
 * index.
 */
internal enum class MainTab(val labelRes: Int, val iconRes: Int) {
    Home(R.string.main_tab_home, R.drawable.ic_home_rounded_24),
    Downloads(R.string.main_tab_downloads, R.drawable.ic_download_24),
    Me(R.string.main_tab_me, R.drawable.ic_info_24),
}

/**
 * Full-screen pages shown over the tabs; the main screen shows at most one at a time.
 */
internal enum class MainPage { History, Login }

/** The liquid bar where that setting is on, with glass where it also works; else a plain navigation bar. */
@Composable
private fun MainTabs(selected: MainTab, liquid: Boolean, widthFraction: Float, glass: Boolean, onSelect: (MainTab) -> Unit) {
    // Glass needs both the setting and isLiquidGlassSupported(); when either is missing, the
    // liquid bar is drawn without it.
    if (liquid) {
        // The index it reports maps back through MainTab.entries, the same list that built the
        // tabs, so index and tab stay matched.
        LiquidBottomTabs(
            tabs = MainTab.entries.map { LiquidTab(stringResource(it.labelRes), it.iconRes) },
            selectedIndex = selected.ordinal,
            onTabSelected = { onSelect(MainTab.entries[it]) },
            widthFraction = widthFraction,
            glass = glass && isLiquidGlassSupported(),
        )
    } else {
        // The icons get no content description because the label already names each tab.
        NavigationBar {
            MainTab.entries.forEach { tab ->
                NavigationBarItem(
                    selected = tab == selected,
                    onClick = { onSelect(tab) },
                    icon = { Icon(painterResource(tab.iconRes), contentDescription = null) },
                    label = { Text(stringResource(tab.labelRes)) },
                )
            }
        }
    }
}
