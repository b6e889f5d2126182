/*
 * Calls onThresholdChange only when passed differs from the last state; reset sets that state
 * without calling it.
 */
package com.dorvinia.bilitools.ui.haptics

internal class HapticThresholdGate {
    private var wasPassed = false

    fun update(
        passed: Boolean,
        onThresholdChange: (Boolean) -> Unit,
    ) {
        if (passed == wasPassed) return
        wasPassed = passed
        onThresholdChange(passed)
    }

    fun reset(passed: Boolean = false) {
        wasPassed = passed
    }
}
