/*
 * Undoes a lifecycle observer registration when the disposable effect that owns it is disposed.
 */
package com.dorvinia.bilitools.ui.parse

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

// Removes the given observer from the owner's lifecycle on dispose.
class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // This must be the same owner the observer was added to; otherwise the observer stays
        // registered and keeps getting events.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
