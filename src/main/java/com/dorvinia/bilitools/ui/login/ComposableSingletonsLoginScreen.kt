/*
 * Holds the login screen's fixed composable lambdas as object properties, so each is created once
 * and reused rather than rebuilt on every recomposition. Some are plain content slots for buttons
 * and dialogs. Others take a state and have AnimatedContentScope as receiver, so they can serve as
 * the content of AnimatedContent keyed on that state. The QR status text turns a pair of string
 * resource and optional override text into a line of text. The badge turns a QrTileState into a
 * loading indicator, an icon badge or nothing.
 */
package com.dorvinia.bilitools.ui.login

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ButtonGroupDefaults
import androidx.compose.material3.ButtonGroupMenuState
import androidx.compose.material3.ContainedLoadingIndicator
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import com.dorvinia.bilitools.R
import com.dorvinia.bilitools.ui.theme.AppAccents
import kotlin.Pair

// Shared composable lambdas used by the login screen.
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Suppress("ComposableLambdaParameterNaming", "ComposableLambdaParameterPosition", "FunctionName")
internal object ComposableSingletonsLoginScreen {
    val overflowMenuIndicator: @Composable (ButtonGroupMenuState) -> Unit = { menuState ->
        ButtonGroupDefaults.OverflowIndicator(
            menuState = menuState,
        )
    }

    /**
     * Override text wins over the resource, but the resource id alone picks the colour. For
     * example, (login_status_scanned, null) shows the scanned string in primary, while any other
     * id shows in onSurfaceVariant.
     */
    val qrStatusText: @Composable AnimatedContentScope.(Pair<Int, String?>) -> Unit = { state ->
        val (statusRes, statusText) = state
        Text(
            text = statusText ?: stringResource(statusRes),
            style = MaterialTheme.typography.bodyMedium,
            color = if (statusRes == R.string.login_status_scanned) {
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            },
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )
    }

    val riskActionText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.login_risk_action))
    }

    /**
     * Uses the platform's built-in cancel string rather than an app resource.
     */
    val cancelText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(android.R.string.cancel))
    }

    /**
     * The null contentDescription marks the icon as decorative, so accessibility services skip it.
     */
    val riskIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_verified_user_rounded_24),
            contentDescription = null,
        )
    }

    val riskTitle: @Composable () -> Unit = {
        Text(text = stringResource(R.string.login_risk_title))
    }

    /**
     * Icon size and gap come from ButtonDefaults, so the leading icon matches standard button
     * spacing.
     */
    val refreshButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_refresh_24),
            contentDescription = null,
            modifier = Modifier.size(ButtonDefaults.IconSize),
        )
        Spacer(modifier = Modifier.width(ButtonDefaults.IconSpacing))
        Text(text = stringResource(R.string.login_refresh))
    }

    val qrStatusBadge: @Composable AnimatedContentScope.(QrTileState) -> Unit =
        { state ->
            when (state) {
                QrTileState.Generating -> {
                    // Uses AppAccents colours instead of the theme's indicator defaults.
                    ContainedLoadingIndicator(
                        modifier = Modifier.size(QrStatusBadgeSize),
                        containerColor = AppAccents.fill,
                        indicatorColor = AppAccents.onFill,
                    )
                }

                // Confirming and NeedsRefresh show a static icon through QrStatusBadge rather than
                // an animation.
                QrTileState.Confirming ->
                    QrStatusBadge(R.drawable.ic_check_rounded_24)

                QrTileState.NeedsRefresh ->
                    QrStatusBadge(R.drawable.ic_refresh_24)

                // Ready draws nothing, so the badge slot stays empty.
                QrTileState.Ready -> Unit
            }
        }
}
