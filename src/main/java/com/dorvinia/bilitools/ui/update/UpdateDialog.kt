/*
 * Shows the update sheet by adding a Compose host view to the activity's content root instead of
 * opening a dialog window. show() removes any earlier host, adds a fresh tagged one and sets it to
 * themed UpdateDialogContent. The sheet's dismiss callback removes the host, and the detach
 * strategy then disposes the composition. Settings are collected as state, so theme changes
 * recompose the sheet while it is open.
 */
package com.dorvinia.bilitools.ui.update

import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy

import com.dorvinia.bilitools.core.getAppContainer
import com.dorvinia.bilitools.data.ReleaseInfo
import com.dorvinia.bilitools.ui.theme.BiliToolsTheme

object UpdateDialog {
    /**
     * show() uses this tag to find and remove a leftover host, which keeps at most one host in the
     * root.
     */
    private const val HOST_VIEW_TAG = "biltools_update_dialog_host"

    fun show(activity: AppCompatActivity, release: ReleaseInfo, currentVersion: String) {
        // A finishing or destroyed activity gets no host view, so the call does nothing.
        if (activity.isFinishing || activity.isDestroyed) return

        val container = activity.applicationContext.getAppContainer()
        val settingsRepository = container.settingsRepository
        val root = activity.requireViewById<ViewGroup>(android.R.id.content)

        // Drop a host left over from an earlier dialog before adding a new one.
        root.findViewWithTag<ComposeView>(HOST_VIEW_TAG)?.let(root::removeView)

        val host = ComposeView(activity).apply {
            tag = HOST_VIEW_TAG
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindow)
        }
        root.addView(host)

        host.setContent {
            val settings = settingsRepository.settings.collectAsState().value
            BiliToolsTheme(settings = settings) {
                // Detaches the host view once the sheet has been dismissed.
                val onDismiss = remember(host, root) {
                    {
                        // The identity check makes dismissal idempotent: a repeated call, or one
                        // from a host that was already replaced, removes nothing.
                        if (host.parent === root) {
                            root.removeView(host)
                        }
                    }
                }
                UpdateDialogContent(
                    activity = activity,
                    release = release,
                    currentVersion = currentVersion,
                    onDismissSheet = onDismiss,
                )
            }
        }
    }

}
