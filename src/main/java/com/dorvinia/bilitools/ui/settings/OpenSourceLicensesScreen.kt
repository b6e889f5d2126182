/*
 * The libraries the app is built on, from the list that ships in its assets, each with its licence
 * sheet.
 */
package com.dorvinia.bilitools.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.dorvinia.bilitools.R
import com.dorvinia.bilitools.ui.SubpageScaffold
import com.mikepenz.aboutlibraries.Libs
import com.mikepenz.aboutlibraries.entity.Library

@Composable
internal fun OpenSourceLicensesScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val libraries = remember {
        val json = context.assets.open("aboutlibraries.json").use { it.readBytes().decodeToString() }
        Libs.Builder().withJson(json).build().libraries
    }
    SubpageScaffold(
        title = stringResource(R.string.settings_licenses_title),
        subtitle = stringResource(R.string.settings_screen_title),
        onBack = onBack,
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
            contentPadding = padding,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item { SubpageTopSpacer() }
            val row = LibraryListItem(libraries)
            items(
                count = libraries.size,
                key = LibraryItemKey({ it.uniqueId }, libraries),
                contentType = LibraryContentType(LibraryNoContentType, libraries),
            ) { index -> with(row) { invoke(index) } }
            item { SubpageTrailingSpacer() }
        }
    }
}

/** A library's name, version and licences; tapping it opens its licence text in a sheet. */
@Composable
internal fun OpenSourceLibraryItem(library: Library) {
    var showLicense by rememberSaveable { mutableStateOf(false) }
    ListItem(
        headlineContent = { Text(library.name) },
        supportingContent = {
            Text(listOfNotNull(library.artifactVersion, library.licenses.joinToString { it.name }).joinToString(" · "))
        },
        colors = SettingsExpressiveDefaults.listItemColors,
        modifier = Modifier
            .fillMaxWidth()
            .clip(SettingsExpressiveShapes.cardShape)
            .clickable { showLicense = true },
    )
    if (showLicense) {
        val lines = remember(library) {
            library.licenses.flatMap { license ->
                listOf(AnnotatedString(license.name)) +
                    // A paragraph's own line breaks are joined, so it wraps at the sheet's width.
                    license.licenseContent.orEmpty().split("\n\n").filter { it.isNotBlank() }
                        .map { paragraph -> AnnotatedString(paragraph.lines().joinToString(" ") { it.trim() }.trim()) }
            }
        }
        val content = LicenseBottomSheetItemContent(lines, MaterialTheme.typography)
        ModalBottomSheet(onDismissRequest = { showLicense = false }) {
            LazyColumn(Modifier.padding(horizontal = 24.dp)) {
                items(
                    count = lines.size,
                    key = LicenseBottomSheetItemKey({ System.identityHashCode(it) }, lines),
                    contentType = LicenseBottomSheetItemContentType(LicenseBottomSheetNoContentType, lines),
                ) { index -> with(content) { invoke(index) } }
            }
        }
    }
}
