/*
 * Renders one copy preview tab as a single-line toggle button. The button is checked when its
 * index matches the pager's target page. Selecting it plays a selection haptic, then launches an
 * animated pager scroll to that page in the given coroutine scope. Items without content still
 * respond to clicks. They show dimmer text and announce their unavailable message to accessibility
 * services.
 */
package com.dorvinia.bilitools.ui.parse

import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.ToggleButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow
import com.dorvinia.bilitools.ui.haptics.AppHaptics
import com.dorvinia.bilitools.ui.theme.AppAccents
import com.dorvinia.bilitools.ui.theme.AppSurfaces
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CopyPreviewTabsItemContent(
    private val items: List<CopyPreviewItem>,
    private val pagerState: PagerState,
    private val haptics: AppHaptics,
    private val coroutineScope: CoroutineScope
) {

    @OptIn(ExperimentalMaterial3ExpressiveApi::class)
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // An item counts as available only when its content is non-null, and this flag drives both
        // the text colour and the accessibility state below.
        val enabled = item.content != null
        // Comparing against targetPage rather than currentPage moves the checked tab as soon as a
        // scroll begins, not after the scroll settles.
        val checked = index == pagerState.targetPage
        ToggleButton(
            checked = checked,
            onCheckedChange = {
                haptics.select()
                coroutineScope.launch { pagerState.animateScrollToPage(index) }
            },
            modifier = Modifier
                .widthIn(max = copyPreviewTabMaxWidth)
                .semantics(mergeDescendants = false) {
                    // The Tab role lets screen readers announce the button as a tab.
                    role = Role.Tab
                    if (!enabled) {
                        stateDescription = item.unavailableMessage
                    }
                },
            colors = AppAccents.toggleButtonColors(
                containerColor = AppSurfaces.cardContainerColor,
                contentColor = if (enabled) {
                    MaterialTheme.colorScheme.onSurface
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                }
            )
        ) {
            Text(
                text = item.tabLabel,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
