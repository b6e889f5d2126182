/*
 * Draws one subtitle cue as a lazy-list row, with its start time beside its text. An instance
 * holds the cue list and time settings, and the list calls it with an item index to draw that row.
 */
package com.dorvinia.bilitools.ui.parse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

internal class SubtitleCueItemContent(
    private val items: List<SubtitleCue>,
    private val showHours: Boolean,
    private val timeStyle: TextStyle,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside the list throws, so the list's item count must match items.size.
        val item = items[index]
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Keeps the time label out of any enclosing text selection, so a copy picks up only
            // cue text.
            DisableSelection {
                Text(
                    text = formatCueTime(item.startMillis, showHours),
                    modifier = Modifier.alignByBaseline(),
                    color = MaterialTheme.colorScheme.primary,
                    style = timeStyle,
                )
            }
            // weight(1f) gives this text all the width left after the time label, and both texts
            // align by baseline, which overrides the row's Top alignment for them.
            Text(
                text = item.text,
                modifier = Modifier
                    .weight(1f)
                    .alignByBaseline(),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
