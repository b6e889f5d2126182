/*
 * Wraps any content in a tappable box that briefly bounces in scale and, when text is non-null,
 * shows a plain tooltip above it. A remembered Animatable holds the scale, which graphicsLayer
 * reads, and a remembered tap handler starts both the bounce and the tooltip on the composition's
 * coroutine scope.
 */
package com.dorvinia.bilitools.ui.eggs

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipAnchorPosition
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import kotlinx.coroutines.launch

/** 点一下就能收到「戳戳响应」的装饰容器：弹一点缩放反馈，有文字时弹出提示。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun EggTapTooltip(
    text: String?,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val tooltipState = rememberTooltipState()
    // Starts at 1f, unscaled, and is remembered so the scale survives recomposition.
    val bounce = remember { Animatable(1f) }
    // Keying on text rebuilds the handler when text changes, so it never keeps an old null check.
    val onTap = remember(scope, bounce, text, tooltipState) {
        {
            // The bounce runs in its own coroutine so it plays alongside the tooltip; a new tap's
            // animateTo cancels any bounce still running.
            scope.launch {
                bounce.animateTo(1.18f, animationSpec = tween(durationMillis = 90))
                // A damping ratio of 0.35 lets the spring overshoot below and above 1 before
                // settling.
                bounce.animateTo(1f, animationSpec = spring(dampingRatio = 0.35f, stiffness = 1500f))
            }
            if (text != null) {
                scope.launch { tooltipState.show() }
            }
        }
    }

    // With enableUserInput false, the box does not react to long-press or hover, so the tooltip
    // appears only through onTap.
    TooltipBox(
        positionProvider = TooltipDefaults.rememberTooltipPositionProvider(TooltipAnchorPosition.Above),
        tooltip = { if (text != null) PlainTooltip { Text(text) } },
        state = tooltipState,
        modifier = modifier,
        enableUserInput = false,
    ) {
        // 容器跟随内容尺寸，内容按原尺寸从左上角排布。
        Box(
            modifier = Modifier
                .graphicsLayer {
                    // Reading the value inside graphicsLayer changes only drawing, so layout size
                    // stays the same while scaling runs around the default centre origin.
                    scaleX = bounce.value
                    scaleY = bounce.value
                }
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onTap,
                ),
            contentAlignment = Alignment.TopStart,
        ) { content() }
    }
}
