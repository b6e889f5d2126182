/*
 * Holds fixed composable lambdas, each built once as a property value and ready to pass as slot
 * content. They cover the labels, title and message of a logout confirmation, a login entry's
 * icon, title and summary, chevron icons, list spacers, section headers and a centred loading
 * indicator. None of them reads state or takes parameters, so one instance can be reused on every
 * recomposition. Texts resolve string resources when composed, so they follow the current
 * configuration.
 */
package com.dorvinia.bilitools.ui.me

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.LoadingIndicator
import androidx.compose.material3.LoadingIndicatorDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.dorvinia.bilitools.R

internal object ComposableSingletonsMeScreen {

    /**
     * The RowScope receiver limits these labels to row-shaped slots such as button content; the
     * cancel label comes from the platform's own strings rather than the app's.
     */
    val logoutButtonText: @Composable (RowScope.() -> Unit) = { Text(text = stringResource(R.string.login_logout)) }
    val cancelButtonText: @Composable (RowScope.() -> Unit) = { Text(text = stringResource(android.R.string.cancel)) }
    /**
     * Copies titleLarge and overrides only the weight to bold, keeping the theme's size and line
     * height.
     */
    val logoutConfirmTitle: @Composable (() -> Unit) = { Text(text = stringResource(R.string.login_logout_confirm_title), color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold)) }
    val logoutConfirmMessage: @Composable (() -> Unit) = { Text(text = stringResource(R.string.login_logout_confirm_message)) }
    val infoIcon: @Composable (() -> Unit) = { MeItemIcon(iconRes = R.drawable.ic_info_24) }
    val loginEntryTitle: @Composable (() -> Unit) = { MeItemTitle(title = stringResource(R.string.me_login_entry_title)) }
    val loginEntrySummary: @Composable (() -> Unit) = { Text(text = stringResource(R.string.me_login_entry_summary)) }
    val loginEntryChevron: @Composable (() -> Unit) = { MeItemIcon(iconRes = R.drawable.ic_chevron_right_24) }
    /**
     * This 12 dp gap is used as a lazy list item; manageSectionSpacer and the three chevron icons
     * are separate but identical instances.
     */
    val contentSectionSpacer: @Composable (LazyItemScope.() -> Unit) = { Spacer(modifier = Modifier.height(12.dp)) }
    val contentSectionTitle: @Composable (LazyItemScope.() -> Unit) = { MeSectionTitle(text = stringResource(R.string.me_section_content)) }
    val historyChevron: @Composable (() -> Unit) = { MeItemIcon(iconRes = R.drawable.ic_chevron_right_24) }
    val manageSectionSpacer: @Composable (LazyItemScope.() -> Unit) = { Spacer(modifier = Modifier.height(12.dp)) }
    val manageSectionTitle: @Composable (LazyItemScope.() -> Unit) = { MeSectionTitle(text = stringResource(R.string.me_section_manage)) }
    val settingsChevron: @Composable (() -> Unit) = { MeItemIcon(iconRes = R.drawable.ic_chevron_right_24) }
    /**
     * LoadingIndicator is part of the experimental expressive API, so this opt-in is needed to use
     * it.
     */
    @OptIn(ExperimentalMaterial3ExpressiveApi::class)
    val loadingBox: @Composable (() -> Unit) = { Box(modifier = Modifier.fillMaxWidth().height(132.dp), contentAlignment = Alignment.Center) {
            // The Box gives this indicator a fixed 132 dp height across the full width and centres
            // it there.
            LoadingIndicator(color = MaterialTheme.colorScheme.primary, polygons = LoadingIndicatorDefaults.IndeterminateIndicatorPolygons)
        } }
}
