/*
 * Gets the pending problem exit from the given history by suspending. The result may be null.
 */
package com.dorvinia.bilitools.ui.diagnostics

import com.dorvinia.bilitools.core.DiagnosticExit
import com.dorvinia.bilitools.core.DiagnosticExitHistory

internal class PendingExitLoader(private val history: DiagnosticExitHistory) {
    suspend fun run(): DiagnosticExit? = history.pendingProblem()
}
