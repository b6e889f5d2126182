/*
 * Lays out a small tinted icon next to a line of small body text, styled with the theme's
 * bodySmall style. The Row aligns both children by custom alignment lines rather than by their
 * tops. This keeps the icon's center a fixed fraction of the font size above the text's first
 * baseline, even when the text wraps.
 */
package com.dorvinia.bilitools.ui

import androidx.annotation.DrawableRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.FirstBaseline
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.unit.dp

/**
 * Fraction of the font size, in em, by which the icon's center sits above the text's first
 * baseline.
 */
private const val LeadingIconCenterAboveBaselineEm = 0.37f

@Composable
fun LeadingIconText(
    @DrawableRes iconRes: Int,
    text: String,
    color: Color,
    modifier: Modifier = Modifier,
    centered: Boolean = false,
) {
    val textStyle = MaterialTheme.typography.bodySmall.copy(lineBreak = LineBreak.Heading)
    val density = LocalDensity.current
    // For example, a 12sp font at density 2 gives 0.37 × 24px = 8.88px, which rounds to 9px.
    val centerAboveBaselineOffset = with(density) {
        (textStyle.fontSize * LeadingIconCenterAboveBaselineEm).roundToPx()
    }
    // When centered is true, the icon and text move together to the middle of the row, and the 8dp
    // gap between them stays the same.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement =
            Arrangement.spacedBy(
                8.dp,
                if (centered) Alignment.CenterHorizontally else Alignment.Start,
            ),
        verticalAlignment = Alignment.Top,
    ) {
        Icon(
            painter = painterResource(iconRes),
            contentDescription = null,
            // Places the icon's vertical center slightly above the text's first baseline.
            modifier = Modifier.size(16.dp).alignBy { icon ->
                icon.measuredHeight / 2 + centerAboveBaselineOffset
            },
            tint = color,
        )
        Text(
            text = text,
            modifier = Modifier.alignBy(FirstBaseline),
            color = color,
            style = textStyle,
        )
    }
}
