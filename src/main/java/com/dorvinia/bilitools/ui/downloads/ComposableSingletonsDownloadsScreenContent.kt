/*
 * Supplies fixed button contents for the downloads screen as shared RowScope lambdas for button
 * slots: an icon-and-text empty-state action, a cancel label, a don't-ask-again label and a bold
 * delete label.
 */
package com.dorvinia.bilitools.ui.downloads

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.dorvinia.bilitools.R

internal object DownloadsScreenContentSingletons {
    /**
     * ButtonDefaults sets both the icon size and the gap after it, which gives the Material
     * spacing for a leading icon.
     */
    internal val openHomeButtonContent: @Composable RowScope.() -> Unit = {
        Icon(painterResource(R.drawable.ic_home_rounded_24), null, Modifier.size(ButtonDefaults.IconSize))
        Spacer(Modifier.width(ButtonDefaults.IconSpacing))
        Text(stringResource(R.string.downloads_empty_action))
    }

    /**
     * Uses the platform cancel string from android.R rather than an app resource.
     */
    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(android.R.string.cancel))
    }

    /**
     * Centering matters when the label wraps onto several lines inside the button.
     */
    internal val dontAskAgainLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.download_confirm_dont_ask_again), textAlign = TextAlign.Center)
    }

    internal val deleteLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.download_delete), fontWeight = FontWeight.Bold)
    }
}
