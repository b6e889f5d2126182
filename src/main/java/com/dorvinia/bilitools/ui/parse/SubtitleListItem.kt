/*
 * Draws the subtitle row at index, marks it selected when its lan is in languages, and sends
 * clicks to one of the two draft states depending on the selection mode.
 */
package com.dorvinia.bilitools.ui.parse

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.dorvinia.bilitools.data.model.SubtitleInfo

@Composable
fun LazyItemScope.SubtitleListItem(
    index: Int,
    items: List<SubtitleInfo>,
    state: ParseUiState,
    languages: Set<String>,
    enabled: Boolean,
    singleSelection: Boolean,
    draftLanguage: MutableState<String>,
    draft: MutableState<SubtitleLanguageSelection>,
) {
    val subtitle = items[index]
    val availability = state.subtitleAvailability(subtitle)
    val selected = subtitle.lan in languages
    SubtitleSourceOption(
        subtitle = subtitle,
        selected = selected,
        enabled = enabled,
        onClick = {
            if (singleSelection) {
                // In single selection, a click replaces the chosen language.
                draftLanguage.value = subtitle.lan
            } else {
                // In multi selection, the draft's toggle adds or removes this lan, given the full
                // subtitle list.
                draft.value = draft.value.toggle(subtitle.lan, state.subtitleList)
            }
        },
        availability = availability,
        singleSelection = singleSelection,
    )
}
