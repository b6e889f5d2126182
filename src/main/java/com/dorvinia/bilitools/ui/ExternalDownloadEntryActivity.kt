/*
 * Takes a download URL from an incoming intent and shows the parse screen for it in a panel,
 * backed by a shared ParseViewModel. On creation the activity closes at once when the intent has
 * no URL. Otherwise it submits the URL and renders ParseRoute, themed from the current settings.
 * An intent that arrives while the activity is running replaces the stored one and submits its own
 * URL, or closes the activity if it carries none.
 */
package com.dorvinia.bilitools.ui

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.collectAsState
import com.dorvinia.bilitools.R
import com.dorvinia.bilitools.core.getAppContainer
import com.dorvinia.bilitools.ui.parse.ParseRoute
import com.dorvinia.bilitools.ui.parse.ParseViewModel
import com.dorvinia.bilitools.ui.theme.BiliToolsTheme

internal class ExternalDownloadEntryActivity : AppCompatActivity() {
    private val viewModel: ParseViewModel by viewModels {
        AppViewModelFactory(getAppContainer(applicationContext))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Theme overlays are applied before super.onCreate so they are in place when the window
        // and views are created.
        applySettingsThemeOverlays()
        super.onCreate(savedInstanceState)
        window.setWindowAnimations(R.style.Animation_BiliTools_ExternalDownload)
        val externalUrl = intent.extractExternalDownloadUrl()
        if (externalUrl == null) {
            finish()
            return
        }
        // The view model outlives configuration changes, so a recreated activity whose input is
        // already filled does not submit the same URL again.
        if (viewModel.state.value.inputText.isBlank()) {
            viewModel.submitExternalUrl(externalUrl)
        }

        setContent {
            BiliToolsTheme(settings = getAppContainer(applicationContext).settingsRepository.settings.collectAsState().value) {
                ExternalDownloadEntryPanel(
                    onRequestClose = ::finish,
                ) {
                    ParseRoute(
                        viewModel = viewModel,
                        isActive = true,
                        onRequestClose = it,
                    )
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps the activity's intent property pointing at the newest intent rather than
        // the one that first launched it.
        setIntent(intent)
        dispatchExternalUrl(intent)
    }

    private fun dispatchExternalUrl(sourceIntent: Intent) {
        val externalUrl = sourceIntent.extractExternalDownloadUrl()
        if (externalUrl == null) {
            finish()
            return
        }
        viewModel.submitExternalUrl(externalUrl)
    }
}
