/*
 * Renders the download-metadata settings subpage as a scrolling list of three switches that mirror
 * settings.metadata. Each switch builds a new DownloadMetadataSettings by copying the current one
 * with a single field changed, then passes it to onSettingsChange. The screen holds no state of
 * its own, so a toggle shows only once the caller supplies updated settings. Every switch also
 * receives settings.addMetadata, and a hint is inserted above them when that flag is off.
 */
package com.dorvinia.bilitools.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.dorvinia.bilitools.R
import com.dorvinia.bilitools.data.AppSettings
import com.dorvinia.bilitools.data.DownloadMetadataSettings
import com.dorvinia.bilitools.ui.SubpageScaffold

@Composable
fun MetadataSettingsScreen(
    settings: AppSettings,
    onSettingsChange: (DownloadMetadataSettings) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Read once per composition. Each lambda copies from this snapshot, so a toggle changes only
    // its own field and keeps the other two as they were when the screen last composed.
    val metadata = settings.metadata
    SubpageScaffold(
        title = stringResource(R.string.settings_metadata_options),
        subtitle = stringResource(R.string.settings_download_title),
        onBack = onBack,
        modifier = modifier,
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp),
            contentPadding = padding,
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            item {
                SettingsSectionTitle(stringResource(R.string.settings_download_metadata), topPadding = 8.dp)
            }
            // The hint appears only while addMetadata is false. The switches still render below it
            // and keep their stored values.
            if (!settings.addMetadata) {
                item {
                    SettingsHintText(stringResource(R.string.settings_metadata_disabled))
                }
            }
            // The cover switch is a group of its own (1, 0). The uploader and collection switches
            // share a two-item group at indexes 0 and 1.
            item {
                // Trailing ints: number of items in the group, index within the group
                ExpressiveSwitchListItem(
                    metadata.embedCover,
                    R.drawable.ic_image_24,
                    stringResource(R.string.settings_metadata_cover),
                    stringResource(R.string.settings_metadata_cover_desc),
                    settings.addMetadata,
                    1,
                    0,
                    { checked ->
                        onSettingsChange(metadata.copy(embedCover = checked))
                    },
                )
            }
            // This 8 dp gap, on top of the 2 dp item spacing, separates the one-item cover group
            // from the two-item group below.
            item { Spacer(Modifier.height(8.dp)) }
            item {
                ExpressiveSwitchListItem(
                    metadata.useUploaderAsArtist,
                    R.drawable.ic_artist_24,
                    stringResource(R.string.settings_metadata_uploader),
                    stringResource(R.string.settings_metadata_uploader_desc),
                    settings.addMetadata,
                    2,
                    0,
                    { checked ->
                        onSettingsChange(metadata.copy(useUploaderAsArtist = checked))
                    },
                )
            }
            item {
                ExpressiveSwitchListItem(
                    metadata.useCollectionAsAlbum,
                    R.drawable.ic_album_24,
                    stringResource(R.string.settings_metadata_collection),
                    stringResource(R.string.settings_metadata_collection_desc),
                    settings.addMetadata,
                    2,
                    1,
                    { checked ->
                        onSettingsChange(metadata.copy(useCollectionAsAlbum = checked))
                    },
                )
            }
            // The trailing 24 dp spacer leaves room below the last group, beyond the scaffold's
            // content padding.
            item { Spacer(Modifier.height(24.dp)) }
        }
    }
}
