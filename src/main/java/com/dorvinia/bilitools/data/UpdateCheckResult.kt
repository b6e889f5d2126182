/*
 * What an update check found: a newer release, nothing newer, or a failure.
 */
package com.dorvinia.bilitools.data

sealed interface UpdateCheckResult {
    data class UpdateAvailable(val release: ReleaseInfo, val currentVersion: String) : UpdateCheckResult

    data object UpToDate : UpdateCheckResult

    data class Failed(val errorMessage: String) : UpdateCheckResult
}
