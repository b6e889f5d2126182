/*
 * Serves as a disposable effect result when nothing needs cleaning up on dispose.
 */
package com.dorvinia.bilitools.ui.parse

import androidx.compose.runtime.DisposableEffectResult

// A DisposableEffectResult that does nothing on dispose.
class NoOpDisposableEffectResult : DisposableEffectResult {
    override fun dispose() = Unit
}
