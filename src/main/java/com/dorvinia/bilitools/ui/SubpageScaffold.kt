/*
 * Lays out a secondary screen: a full-size Box painted in the page color centres a Scaffold capped
 * at 600 dp wide, with a large flexible top app bar showing a bold title, a subtitle and a tonal
 * back button. A single exit-until-collapsed scroll behavior is shared by the bar and the
 * Scaffold's nestedScroll modifier, so scrolling the content collapses the bar first. The caller's
 * content receives the Scaffold's inner padding and has to apply it to stay below the bar.
 */
package com.dorvinia.bilitools.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.LargeFlexibleTopAppBar
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dorvinia.bilitools.ui.theme.AppSurfaces

/**
 * On wider screens the pane stays this wide, and the surrounding Box fills the space on both sides
 * with the page color.
 */
private val SubpagePaneMaxWidth = 600.dp

/**
 * The opt-ins are needed because the flexible top bar, the button shapes and the scroll behavior
 * used here are marked experimental in Material 3.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun SubpageScaffold(
    title: String,
    subtitle: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable (PaddingValues) -> Unit,
) {
    // This same object has to reach both nestedScroll and the bar, or the bar never reacts to
    // content scrolling.
    val scrollBehavior = TopAppBarDefaults.exitUntilCollapsedScrollBehavior()

    // The caller's modifier is not applied here, so this Box always fills the available space.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(AppSurfaces.pageContainerColor),
        contentAlignment = Alignment.Center,
    ) {
        // The caller's modifier comes first, so its constraints combine with the width cap. The
        // bar's scrolled color equals its resting color, so its tint stays the same when it
        // collapses.
        Scaffold(
            modifier = modifier
                .widthIn(max = SubpagePaneMaxWidth)
                .nestedScroll(scrollBehavior.nestedScrollConnection),
            topBar = {
                LargeFlexibleTopAppBar(
                    title = {
                        Text(
                            text = title,
                            fontWeight = FontWeight.Bold,
                        )
                    },
                    subtitle = {
                        Text(
                            text = subtitle,
                        )
                    },
                    navigationIcon = {
                        FilledTonalIconButton(
                            onClick = onBack,
                            shapes = IconButtonDefaults.shapes(),
                            colors = IconButtonDefaults.filledTonalIconButtonColors(
                                containerColor = AppSurfaces.cardContainerColor,
                            ),
                        ) {
                            Icon(
                                imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
                                contentDescription = "返回",
                            )
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = AppSurfaces.pageContainerColor,
                        scrolledContainerColor = AppSurfaces.pageContainerColor,
                    ),
                    scrollBehavior = scrollBehavior,
                )
            },
            containerColor = AppSurfaces.pageContainerColor,
        ) { innerPadding ->
            content(innerPadding)
        }
    }
}
