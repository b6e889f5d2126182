/*
 * Receiver scope for an options section's children. AnimatedItem hands its visible flag to
 * AnimatedOptionsVisibility and tags that wrapper with AnimatedItemLayoutId. It also places the
 * content top-start in a Box with optionsSectionItemSpacing above it.
 */
package com.dorvinia.bilitools.ui.parse

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.LayoutScopeMarker
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layoutId

/**
 * As a DSL marker, it stops nested lambdas from implicitly calling members of an outer receiver of
 * the same kind.
 */
@LayoutScopeMarker
internal object OptionsSectionScope {

    @Composable
    fun AnimatedItem(visible: Boolean, content: @Composable () -> Unit) {
        AnimatedOptionsVisibility(
            visible = visible,
            modifier = Modifier.layoutId(AnimatedItemLayoutId),
            content = {
                Box(
                    modifier = Modifier.padding(top = optionsSectionItemSpacing),
                    contentAlignment = Alignment.TopStart
                ) {
                    content()
                }
            }
        )
    }

    // Marks animated children so the section layout can recognise them.
    object AnimatedItemLayoutId
}
