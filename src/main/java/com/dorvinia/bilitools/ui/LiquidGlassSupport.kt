/*
 * Reports whether the liquid glass effect can run, which needs runtime shader support and a
 * hardware-accelerated host view.
 */
package com.dorvinia.bilitools.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalView
import com.kyant.backdrop.isRuntimeShaderSupported

@Composable
fun isLiquidGlassSupported(): Boolean {
    val runtimeShaderSupported = isRuntimeShaderSupported()
    // The host view is checked only after shader support passes.
    val hardwareAccelerated = if (runtimeShaderSupported) {
        LocalView.current.isHardwareAccelerated
    } else {
        false
    }
    return runtimeShaderSupported && hardwareAccelerated
}
