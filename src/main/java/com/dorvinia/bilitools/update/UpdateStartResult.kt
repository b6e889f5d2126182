/*
 * How a request to download an update went.
 */
package com.dorvinia.bilitools.update

sealed interface UpdateStartResult {
    data object MissingAsset : UpdateStartResult

    data object AlreadyRunning : UpdateStartResult

    data object Started : UpdateStartResult

    data class Failed(val message: String) : UpdateStartResult
}
