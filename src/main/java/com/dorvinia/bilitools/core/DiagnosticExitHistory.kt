/*
 * The platform's records of how the app's processes ended, less the problems already reported.
 */
package com.dorvinia.bilitools.core

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import com.dorvinia.bilitools.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * pendingProblem and markReported work as a pair. The first finds the newest crash or freeze after
 * the stored timestamp, and the second moves that timestamp forward so the same exit is not
 * offered again.
 */
class DiagnosticExitHistory(context: Context) {
    private val appContext = context.applicationContext
    /**
     * This file holds only the timestamp of the last reported exit. A missing key reads as 0, so
     * every kept record counts as new.
     */
    private val prefs = appContext.getSharedPreferences("diagnostics", Context.MODE_PRIVATE)

    /** The latest abnormal exit that is newer than the last one reported, or null. */
    suspend fun pendingProblem(): DiagnosticExit? = withContext(Dispatchers.IO) {
        // The exit records API arrived in API 30, so older devices never have a pending problem.
        if (Build.VERSION.SDK_INT < 30) return@withContext null
        val manager = appContext.getSystemService(ActivityManager::class.java)!!
        val reported = prefs.getLong(KEY_REPORTED_AT, 0L)
        // A pid of 0 and a maxNum of 0 ask for all kept records of this package. For example, with
        // reported at 100 and records at 100 (crash), 200 (low memory) and 300 (ANR), the result
        // is 300: the low-memory record is filtered out and 100 is not strictly greater. A trace
        // stream, when present, is read whole and decoded as UTF-8.
        manager.getHistoricalProcessExitReasons(appContext.packageName, 0, 0)
            .filter { it.reason in PROBLEM_REASONS && it.timestamp > reported }
            .maxByOrNull { it.timestamp }
            ?.let { info ->
                DiagnosticExit(
                    timestamp = info.timestamp,
                    reason = reasonName(info.reason),
                    description = info.description,
                    trace = info.traceInputStream?.use { it.readBytes().decodeToString() },
                )
            }
    }

    /** Marks [exit] and every exit before it as reported. */
    fun markReported(exit: DiagnosticExit) {
        // apply writes asynchronously. Because the filter compares with a strict greater-than,
        // this exit and every older one are skipped from now on.
        prefs.edit().putLong(KEY_REPORTED_AT, exit.timestamp).apply()
    }

    /**
     * Only the reasons in PROBLEM_REASONS reach here, so the else branch stands for REASON_ANR.
     */
    private fun reasonName(reason: Int): String = appContext.getString(
        when (reason) {
            ApplicationExitInfo.REASON_CRASH -> R.string.diagnostic_reason_crash
            ApplicationExitInfo.REASON_CRASH_NATIVE -> R.string.diagnostic_reason_native_crash
            else -> R.string.diagnostic_reason_anr
        }
    )

    private companion object {
        const val KEY_REPORTED_AT = "reported_exit_at"
        val PROBLEM_REASONS = setOf(
            ApplicationExitInfo.REASON_CRASH,
            ApplicationExitInfo.REASON_CRASH_NATIVE,
            ApplicationExitInfo.REASON_ANR,
        )
    }
}
