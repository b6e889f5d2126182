/*
 * Logs to logcat and keeps the latest lines, which the diagnostic report is made of.
 */
package com.dorvinia.bilitools.core

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object AppLog {
    private const val MAX_LINES = 500
    private val lines = ArrayDeque<String>()

    fun w(tag: String, msg: String, tr: Throwable) {
        Log.w(tag, msg, tr)
        record("W", tag, "$msg: ${Log.getStackTraceString(tr)}")
    }

    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
        record("I", tag, msg)
    }

    /** The kept lines, oldest first. */
    @Synchronized
    fun recentLines(): List<String> = lines.toList()

    @Synchronized
    private fun record(level: String, tag: String, msg: String) {
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ROOT).format(Date())
        lines.addLast("$time $level/$tag: $msg")
        while (lines.size > MAX_LINES) lines.removeFirst()
    }
}
