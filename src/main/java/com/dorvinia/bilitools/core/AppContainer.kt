/*
 * The repositories that the whole app shares, made once per process.
 */
package com.dorvinia.bilitools.core

import android.content.Context
import com.dorvinia.bilitools.R
import com.dorvinia.bilitools.data.AccountRepository
import com.dorvinia.bilitools.data.DownloadRepository
import com.dorvinia.bilitools.data.DownloadWorker
import com.dorvinia.bilitools.data.EasterEggRepository
import com.dorvinia.bilitools.data.MediaRepository
import com.dorvinia.bilitools.data.OpusRepository
import com.dorvinia.bilitools.data.SessionRepository
import com.dorvinia.bilitools.data.SettingsRepository
import com.dorvinia.bilitools.data.UpdateRepository
import com.dorvinia.bilitools.update.GitHubRouteManager
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import okhttp3.OkHttpClient

class AppContainer(context: Context) {
    val appContext: Context = context.applicationContext

    /** Work that outlives any one screen, such as preparing a queued download. */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Base URL of the servers the app talks to: the system property bilitools.server where it is
     * set (the tests and the run command point it at the stub server), else the configured one.
     * It and the clients of those servers are made on first use.
     */
    val serverBaseUrl: String by lazy { System.getProperty("bilitools.server") ?: context.getString(R.string.server_base_url) }
    val httpClient: OkHttpClient by lazy { OkHttpClient.Builder().addInterceptor(sessionRepository.interceptor).build() }
    val settingsRepository = SettingsRepository(context)
    val easterEggRepository = EasterEggRepository(context)
    val diagnosticExitHistory = DiagnosticExitHistory(context)
    val diagnosticReportRepository = DiagnosticReportRepository(context)
    val gitHubRouteManager by lazy { GitHubRouteManager(serverBaseUrl) }
    val updateRepository by lazy { UpdateRepository(context, httpClient, serverBaseUrl, settingsRepository) }
    val mediaRepository by lazy { MediaRepository(httpClient, serverBaseUrl) }
    val opusRepository by lazy { OpusRepository(mediaRepository) }
    val downloadRepository = DownloadRepository(context)
    val sessionRepository = SessionRepository(context)
    val accountRepository by lazy { AccountRepository(httpClient, serverBaseUrl, sessionRepository) }
    val downloadWorker = DownloadWorker(
        downloadRepository, { mediaRepository }, httpClient, settingsRepository, easterEggRepository, { downloadRoot }, appScope,
    )

    val downloadNotifier by lazy { DownloadNotifier(appContext, downloadRepository, downloadWorker, settingsRepository) }

    /** Where downloads are written. */
    val downloadRoot: File get() = File(appContext.getExternalFilesDir(null) ?: appContext.filesDir, "downloads")
}

val Context.appContainer: AppContainer
    get() = (applicationContext as BiliToolsApplication).container

@JvmName("appContainerOf")
fun Context.getAppContainer(): AppContainer = appContainer

@JvmName("appContainerFor")
fun getAppContainer(context: Context): AppContainer = context.appContainer
