/*
 * Maps each result egg to its line of copy and shows that line in a pill-shaped sticker next to
 * the mascot. When the incoming text changes, the sticker hides, waits a short delay, then
 * animates in with the new line. The mascot gets happy eyes and hops each time the pill enters. A
 * null text keeps the sticker hidden.
 */
package com.dorvinia.bilitools.ui.eggs

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dorvinia.bilitools.data.ResultEggCopy
import kotlinx.coroutines.delay

/**
 * Pause in milliseconds between a new non-null text arriving and the sticker starting to appear.
 */
private const val STICKER_DELAY_MILLIS = 450L

internal fun ResultEgg.text(copy: ResultEggCopy): String = when (this) {
    ResultEgg.Developer -> copy.developer
    ResultEgg.Founder -> copy.founder
    ResultEgg.FirstUpload -> copy.firstUpload
    ResultEgg.Treasure -> copy.treasure
    is ResultEgg.Vintage -> copy.vintage.formatEggCopy(years)
    ResultEgg.Fresh -> copy.fresh
}

@Composable
internal fun ResultEggSticker(text: String?, modifier: Modifier = Modifier) {
    var shownText by remember { mutableStateOf<String?>(null) }
    // Keeps the last text visible while the sticker animates out.
    var lastShownText by remember { mutableStateOf("") }
    val mascot = rememberBiliTvMascotState()

    // Keyed on text, so each change cancels the previous wait. Switching from one line to another
    // hides the sticker first, waits, then shows the new line. A text that is replaced within the
    // delay is never shown.
    LaunchedEffect(text) {
        shownText = null
        if (text != null) {
            delay(STICKER_DELAY_MILLIS)
            shownText = text
            lastShownText = text
        }
    }

    // Keyed on the mascot state, so happy eyes are set once per state instance rather than on
    // every recomposition.
    LaunchedEffect(mascot) {
        mascot.eyes = MascotEyes.Happy
    }

    AnimatedVisibility(
        visible = shownText != null,
        modifier = modifier,
        enter = fadeIn() +
            scaleIn(
                initialScale = 0.8f,
                transformOrigin = TransformOrigin(0f, 1f),
            ) +
            slideInVertically(initialOffsetY = { it / 2 }),
        exit = fadeOut(),
    ) {
        // AnimatedVisibility drops this content after exit, so this effect runs again and the
        // mascot hops on every appearance.
        LaunchedEffect(Unit) {
            mascot.hop(0.35f)
        }
        Surface(
            shape = CircleShape,
            color = MaterialTheme.colorScheme.surfaceContainerHighest.copy(alpha = 0.94f),
            contentColor = MaterialTheme.colorScheme.onSurface,
            shadowElevation = 2.dp,
        ) {
            Row(
                modifier = Modifier.padding(start = 4.dp, top = 2.dp, end = 12.dp, bottom = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier.size(28.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    BiliTvMascot(mascot, Modifier.size(28.dp))
                }
                Text(
                    text = shownText ?: lastShownText,
                    style = MaterialTheme.typography.labelLarge,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                )
            }
        }
    }
}
