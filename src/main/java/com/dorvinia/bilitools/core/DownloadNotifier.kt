/*
 * With the live-activity-style setting on, keeps one ongoing notification with the downloads'
 * progress while any is under way, its small icon as the live update icon setting says.
 */
package com.dorvinia.bilitools.core

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import com.dorvinia.bilitools.R
import com.dorvinia.bilitools.data.DownloadRepository
import com.dorvinia.bilitools.data.DownloadWorker
import com.dorvinia.bilitools.data.LiveUpdateIcon
import com.dorvinia.bilitools.data.SettingsRepository
import com.dorvinia.bilitools.data.model.DownloadStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * start creates the channel and then launches a collector that rebuilds or cancels the one
 * notification. Calling start twice would run two collectors against the same notification id.
 */
class DownloadNotifier(
    private val context: Context,
    private val repository: DownloadRepository,
    private val worker: DownloadWorker,
    private val settingsRepository: SettingsRepository,
) {
    private val notifications = context.getSystemService(NotificationManager::class.java)!!

    fun start(scope: CoroutineScope) {
        // IMPORTANCE_LOW keeps the channel silent. Creating a channel whose id already exists does
        // not add a second one.
        notifications.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, context.getString(R.string.downloads_title), NotificationManager.IMPORTANCE_LOW),
        )
        scope.launch {
            // combine recomputes whenever any of the three flows emits, once each has emitted at
            // least once. Only running and pending tasks count.
            combine(repository.groups, worker.transfers, settingsRepository.settings) { groups, transfers, settings ->
                val tasks = groups.flatMap { it.tasks }.filter { it.status == DownloadStatus.Running || it.status == DownloadStatus.Pending }
                // Turning the setting off, or the last task leaving the running and pending
                // states, removes the notification. The lambda's value is unused, so returning
                // cancel's Unit is enough.
                if (!settings.liveActivityStyleNotificationEnabled || tasks.isEmpty()) return@combine notifications.cancel(NOTIFICATION_ID)
                // A task with no transfer entry yet adds 0 to both sums. For example, 30 of 100 MB
                // plus a task with no entry gives done 30 and total 100, which is 30%.
                val done = tasks.sumOf { transfers[it.id]?.bytesDone ?: 0L }
                val total = tasks.sumOf { transfers[it.id]?.bytesTotal ?: 0L }
                // Multiplying by 100 before dividing keeps integer precision. With a total of 0
                // the percent is 0 and the progress bar is shown as indeterminate.
                val percent = if (total > 0) (done * 100 / total).toInt() else 0
                val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(if (settings.liveUpdateIcon == LiveUpdateIcon.App) R.drawable.ic_app_24 else R.drawable.ic_download_24)
                    .setContentTitle(context.resources.getQuantityString(R.plurals.downloads_live_title, tasks.size, tasks.size))
                    .setContentText("$percent%")
                    .setProgress(100, percent, total == 0L)
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .build()
                // Reusing NOTIFICATION_ID replaces the earlier notification, and setOnlyAlertOnce
                // keeps those updates from alerting again.
                notifications.notify(NOTIFICATION_ID, notification)
            }.collect {}
        }
    }

    /**
     * Fixed ids let cancel and notify address the same notification on every pass.
     */
    private companion object {
        const val CHANNEL_ID = "downloads"
        const val NOTIFICATION_ID = 2001
    }
}
