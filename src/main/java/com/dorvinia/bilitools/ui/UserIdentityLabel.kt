/*
 * Renders a single-line row with a 16dp circular avatar followed by a name, and optionally makes
 * the row clickable and long-clickable. The gesture modifier depends on which callbacks are
 * non-null: both give combinedClickable, click alone gives clickable, long press alone gives
 * longPressAction, and neither gives a plain row. The click wrappers run the app's haptics before
 * calling the caller's callback, and the default ripple is turned off. One interaction source is
 * shared so that pressFeedback sees the same presses as the click handler.
 */
package com.dorvinia.bilitools.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.dorvinia.bilitools.R
import com.dorvinia.bilitools.ui.haptics.rememberAppHaptics

@Composable
fun UserIdentityLabel(
    name: String,
    avatarUrl: String?,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    onLongClickLabel: String? = null,
    onLongClick: (() -> Unit)? = null,
    showPressFeedback: Boolean = false,
) {
    val haptics = rememberAppHaptics()
    // remember keeps this source across recompositions, so the clickable modifier and
    // pressFeedback stay attached to the same press stream.
    val interactionSource = remember { MutableInteractionSource() }
    val identityModifier = if (onClick != null) {
        if (onLongClick != null) {
            // Each wrapper is remembered with haptics and the callback as keys, so a new lambda is
            // built only when one of them changes.
            val onLongClickAction = remember(haptics, onLongClick) {
                {
                    haptics.longPress()
                    onLongClick()
                }
            }
            val onClickAction = remember(haptics, onClick) {
                {
                    haptics.tap()
                    onClick()
                }
            }
            // hapticFeedbackEnabled is false because onLongClickAction already calls
            // haptics.longPress, and keeping both would fire two haptics on one long press.
            Modifier.combinedClickable(
                interactionSource = interactionSource,
                indication = null,
                onLongClickLabel = onLongClickLabel,
                onLongClick = onLongClickAction,
                hapticFeedbackEnabled = false,
                onClick = onClickAction,
            )
        } else {
            val clickAction = remember(haptics, onClick) {
                {
                    haptics.tap()
                    onClick()
                }
            }
            Modifier.clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = clickAction,
            )
        }
    } else if (onLongClick != null) {
        // When there is no click callback, the name is passed as the key, and a feedback shape is
        // supplied only when showPressFeedback is true.
        Modifier.longPressAction(
            interactionKey = name,
            actionLabel = onLongClickLabel,
            feedbackShape = if (showPressFeedback) MaterialTheme.shapes.medium else null,
            feedbackOutset = 4.dp,
            onLongPress = onLongClick,
        )
    } else {
        Modifier
    }
    // pressFeedback is added only when onClick is set, because only the clickable paths feed
    // interactionSource. It comes before identityModifier in the chain.
    val resolvedModifier = if (showPressFeedback && onClick != null) {
        modifier
            .pressFeedback(interactionSource = interactionSource, outset = 4.dp)
            .then(identityModifier)
    } else {
        modifier.then(identityModifier)
    }

    Row(
        modifier = resolvedModifier,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null, empty or blank URL becomes the bundled default avatar. For example, "  " trims
        // to "" and ifBlank substitutes R.drawable.default_avatar, while " u " loads "u".
        val avatarData = avatarUrl?.trim().orEmpty().ifBlank { R.drawable.default_avatar }
        // Placeholder, error and fallback all use the default avatar, so the slot shows it while
        // loading, on failure and on null data.
        AsyncImage(
            model = avatarData,
            contentDescription = null,
            modifier = Modifier
                .size(16.dp)
                .clip(CircleShape),
            placeholder = painterResource(R.drawable.default_avatar),
            error = painterResource(R.drawable.default_avatar),
            fallback = painterResource(R.drawable.default_avatar),
            contentScale = ContentScale.Crop,
        )
        Spacer(modifier = Modifier.width(6.dp))
        // weight with fill = false lets a long name shrink and ellipsize to the row's remaining
        // width, while a short name keeps its natural width.
        Text(
            text = name,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f, fill = false),
        )
    }
}
