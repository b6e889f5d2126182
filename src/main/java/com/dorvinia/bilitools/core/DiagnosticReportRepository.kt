/*
 * The diagnostic report file: the app's version, the problem exit if any, and the recent log.
 */
package com.dorvinia.bilitools.core

import android.content.Context
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * write builds the report from a DiagnosticExitHistory exit and a snapshot of AppLog. Each call
 * overwrites the one report file.
 */
class DiagnosticReportRepository(context: Context) {
    private val appContext = context.applicationContext
    val reportFile = File(appContext.filesDir, "diagnostics/report.txt")

    /** Writes the report anew and returns its file. */
    suspend fun write(exit: DiagnosticExit?): File = withContext(Dispatchers.IO) {
        // versionName can be null, in which case the string template prints "null".
        val version = appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName
        val report = buildString {
            appendLine("App version: $version")
            appendLine("Android: ${android.os.Build.VERSION.SDK_INT}")
            if (exit != null) {
                // Locale.ROOT keeps the digits the same whatever the device language. The time is
                // in the device's default time zone.
                val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(Date(exit.timestamp))
                appendLine("Exit: ${exit.reason} at $time")
                exit.description?.let { appendLine("Description: $it") }
                exit.trace?.let { appendLine(it) }
            }
            // recentLines returns a copy of at most 500 lines, so logging can go on while the
            // report is built.
            appendLine("Log:")
            AppLog.recentLines().forEach(::appendLine)
        }
        // mkdirs ignores its own failure; writeText then throws if the folder is still missing.
        reportFile.parentFile?.mkdirs()
        reportFile.writeText(report)
        reportFile
    }

    /** Deletes the report. */
    suspend fun clear() = withContext(Dispatchers.IO) {
        // A missing file already counts as cleared. A file that exists but cannot be deleted
        // throws instead of failing quietly.
        if (reportFile.exists() && !reportFile.delete()) throw IOException("Cannot delete $reportFile")
    }
}
