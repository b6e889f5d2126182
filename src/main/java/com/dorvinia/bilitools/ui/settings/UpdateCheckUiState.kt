/*
 * What the About page says of the update check.
 */
package com.dorvinia.bilitools.ui.settings

import com.dorvinia.bilitools.data.UpdateCheckResult

sealed interface UpdateCheckUiState {
    data object Idle : UpdateCheckUiState

    data object Checking : UpdateCheckUiState

    data object UpToDate : UpdateCheckUiState

    data class UpdateAvailable(val tagName: String) : UpdateCheckUiState

    data object Failed : UpdateCheckUiState

    companion object {
        /** A check under way, else the last check's result; Idle before any. */
        fun of(checking: Boolean, lastResult: UpdateCheckResult?): UpdateCheckUiState = when {
            checking -> Checking
            lastResult is UpdateCheckResult.UpdateAvailable -> UpdateAvailable(lastResult.release.tagName)
            lastResult is UpdateCheckResult.UpToDate -> UpToDate
            lastResult is UpdateCheckResult.Failed -> Failed
            else -> Idle
        }
    }
}
