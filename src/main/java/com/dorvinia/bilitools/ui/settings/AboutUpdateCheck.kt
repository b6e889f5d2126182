/*
 * Shows one line of update-check status that crossfades between states, coloring updates and
 * failures and announcing each change to accessibility services.
 */
package com.dorvinia.bilitools.ui.settings

import androidx.compose.animation.Crossfade
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.dorvinia.bilitools.R

@Composable
fun UpdateCheckStatusText(
    state: UpdateCheckUiState,
    versionName: String,
    modifier: Modifier = Modifier,
) {
    // Inside the content lambda, text and color are computed from displayedState rather than from
    // state, so the outgoing text stays correct while it fades out.
    Crossfade(
        targetState = state,
        modifier = modifier.semantics { liveRegion = LiveRegionMode.Polite },
        animationSpec = MaterialTheme.motionScheme.fastEffectsSpec(),
        label = "updateCheckStatusText",
    ) { displayedState ->
        val colorScheme = MaterialTheme.colorScheme
        val text = when (displayedState) {
            UpdateCheckUiState.Idle -> stringResource(R.string.settings_about_version, versionName)

            UpdateCheckUiState.Checking -> stringResource(R.string.settings_check_update_desc_checking)

            UpdateCheckUiState.UpToDate -> stringResource(R.string.settings_check_update_desc_latest)

            is UpdateCheckUiState.UpdateAvailable -> stringResource(
                R.string.settings_check_update_desc_available,
                displayedState.tagName,
            )

            UpdateCheckUiState.Failed -> stringResource(R.string.settings_check_update_desc_failed)
        }
        // An available update gets the primary color and medium weight, a failure gets the error
        // color, and every other state keeps the inherited color.
        val highlighted = displayedState is UpdateCheckUiState.UpdateAvailable
        val errored = displayedState == UpdateCheckUiState.Failed

        Text(
            text = text,
            color = when {
                highlighted -> colorScheme.primary
                errored -> colorScheme.error
                else -> Color.Unspecified
            },
            fontWeight = if (highlighted) FontWeight.Medium else null,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}
