/*
 * Holds the fixed text and icon content that the history screen passes into Compose slots, with
 * each lambda created once when the object initializes. Every caller gets the same instance, so
 * slot parameters keep a stable identity across recompositions. Each string and painter is looked
 * up inside its lambda, so it is resolved at composition time against the current resources and
 * configuration.
 */
package com.dorvinia.bilitools.ui.history

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextFieldLabelScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import com.dorvinia.bilitools.R

/**
 * Shared composable lambdas used by the history screen.
 */
object ComposableSingletonsHistoryScreen {
  /**
   * The bold weight overrides the weight of the surrounding text style, and all other styling
   * comes from the enclosing scope.
   */
  internal val titleText: @Composable () -> Unit =
    @Composable { Text(text = stringResource(id = R.string.history_title), fontWeight =
        FontWeight.Bold) }

  /**
   * The content description gives screen readers a label, and it reuses the settings screen's back
   * string.
   */
  internal val backIcon: @Composable () -> Unit =
    @Composable { Icon(painter = painterResource(id = R.drawable.ic_arrow_back_24),
        contentDescription = stringResource(id = R.string.settings_back)) }

  internal val refreshIcon: @Composable () -> Unit =
    @Composable { Icon(painter = painterResource(id = R.drawable.ic_refresh_24), contentDescription
        = stringResource(id = R.string.history_refresh)) }

  internal val moreFiltersIcon: @Composable () -> Unit =
    @Composable { Icon(painter = painterResource(id = R.drawable.ic_filter_list_24),
        contentDescription = stringResource(id = R.string.history_more_filters)) }

  /**
   * The RowScope receiver matches the content slot of Material buttons, so these lambdas can be
   * passed directly as button content. Cancel and OK take their labels from the platform's string
   * resources instead of the app's.
   */
  internal val cancelText: @Composable RowScope.() -> Unit =
    @Composable { Text(text = stringResource(id = android.R.string.cancel)) }

  internal val okText: @Composable RowScope.() -> Unit =
    @Composable { Text(text = stringResource(id = android.R.string.ok)) }

  /**
   * The AnimatedVisibilityScope receiver lets this be passed as AnimatedVisibility content, so the
   * pill follows that call's enter and exit transitions.
   */
  internal val loadingPrevPagePill: @Composable AnimatedVisibilityScope.() -> Unit =
    @Composable { HistoryLoadingPill(stringResource(id = R.string.history_loading_prev_page)) }

  internal val loadMoreFailedText: @Composable RowScope.() -> Unit =
    @Composable { Text(text = stringResource(id = R.string.history_load_more_failed)) }

  internal val pagePrevText: @Composable RowScope.() -> Unit =
    @Composable { Text(text = stringResource(id = R.string.history_page_prev)) }

  internal val pageNextText: @Composable RowScope.() -> Unit =
    @Composable { Text(text = stringResource(id = R.string.history_page_next)) }

  /**
   * Unlike the other icons, this one fixes its tint to the theme's onSurfaceVariant. The color is
   * read at composition, so it follows theme changes.
   */
  internal val downloadIcon: @Composable () -> Unit =
    @Composable { Icon(painter = painterResource(id = R.drawable.ic_save_alt_24),
        contentDescription = stringResource(id = R.string.history_download), tint = MaterialTheme.colorScheme.onSurfaceVariant) }

  /**
   * The TextFieldLabelScope receiver fits the label slot of a Material 3 text field.
   */
  internal val keywordLabel: @Composable TextFieldLabelScope.() -> Unit =
    @Composable { Text(text = stringResource(id = R.string.history_keyword)) }

  internal val customRangePickText: @Composable RowScope.() -> Unit =
    @Composable { Text(text = stringResource(id = R.string.history_filter_custom_range_pick)) }

  internal val filterResetText: @Composable RowScope.() -> Unit =
    @Composable { Text(text = stringResource(id = R.string.history_filter_reset)) }

  internal val filterApplyText: @Composable RowScope.() -> Unit =
    @Composable { Text(text = stringResource(id = R.string.history_filter_apply)) }
}
