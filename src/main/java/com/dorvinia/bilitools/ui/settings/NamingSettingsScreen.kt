/*
 * The naming page: how files and folders are named, and the user's own templates for each shape.
 */
package com.dorvinia.bilitools.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.setTextAndPlaceCursorAtEnd
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dorvinia.bilitools.R
import com.dorvinia.bilitools.core.naming.NamingShape
import com.dorvinia.bilitools.core.naming.NamingTemplateScope
import com.dorvinia.bilitools.data.AppSettings
import com.dorvinia.bilitools.data.TopLevelFolderMode
import kotlinx.coroutines.launch

/** One template's text field; while [keepViewport] is set, the field does not scroll the page to itself. */
internal class NamingTemplateEditorState(initialText: String) {
    val field = TextFieldState(initialText)

    var keepViewport = false
        private set

    /** Puts [text] in the field without moving the page to its cursor. */
    suspend fun replace(text: String) {
        keepViewport = true
        field.setTextAndPlaceCursorAtEnd(text)
        withFrameNanos { }
        keepViewport = false
    }
}

@Composable
internal fun NamingSettingsScreen(
    settings: AppSettings,
    viewModel: SettingsViewModel,
    onBack: () -> Unit,
) {
    val naming = settings.naming
    val shapes = NamingShape.entries
    var selected by rememberSaveable { mutableStateOf(NamingShape.SingleVideo) }
    val shapeSelector = NamingShapeSelectorItem(shapes, selected, naming.templates.keys, { selected = it })
    SettingsPage(
        title = stringResource(R.string.settings_naming_title),
        subtitle = stringResource(R.string.settings_download_title),
        onBack = onBack,
    ) {
        item { SubpageTopSpacer() }
        item {
            LazyRow {
                items(
                    count = shapes.size,
                    key = NamingShapeItemKey({ it.name }, shapes),
                    contentType = NamingShapeContentType(NamingShapeNoContentType, shapes),
                ) { index -> with(shapeSelector) { invoke(index) } }
            }
        }
        item { SettingsHintText(stringResource(R.string.settings_naming_tokens)) }
        for (scope in NamingTemplateScope.entries) {
            item(key = "$selected/$scope") {
                NamingTemplateEditor(
                    label = stringResource(
                        if (scope == NamingTemplateScope.Folder) R.string.settings_naming_folder_template else R.string.settings_naming_file_template,
                    ),
                    template = naming.template(selected, scope),
                    onSave = { SetNamingTemplateAction(viewModel)(selected, scope, it) },
                    onReset = { ClearNamingTemplateAction(viewModel)(selected, scope) },
                    defaultTemplate = selected.defaultTemplate(scope),
                )
            }
        }
        item { SettingsSectionTitle(stringResource(R.string.settings_naming_options)) }
        item {
            ExpressiveSwitchListItem(
                checked = naming.cleanSeparators,
                iconRes = R.drawable.ic_separator_24,
                title = stringResource(R.string.settings_naming_clean_separators),
                subtitle = stringResource(R.string.settings_naming_clean_separators_desc),
                itemCount = 3,
                itemIndex = 0,
                onCheckedChange = SetNamingCleanSeparatorsAction(viewModel),
            )
        }
        item {
            ExpressiveSwitchListItem(
                checked = naming.overwriteExistingFiles,
                iconRes = R.drawable.ic_overwrite_24,
                title = stringResource(R.string.settings_naming_overwrite),
                subtitle = stringResource(R.string.settings_naming_overwrite_desc),
                itemCount = 3,
                itemIndex = 1,
                onCheckedChange = SetNamingOverwriteExistingFilesAction(viewModel),
            )
        }
        item {
            ExpressiveSwitchListItem(
                checked = naming.showSinglePageNumber,
                iconRes = R.drawable.ic_number_24,
                title = stringResource(R.string.settings_naming_single_page_number),
                subtitle = stringResource(R.string.settings_naming_single_page_number_desc),
                itemCount = 3,
                itemIndex = 2,
                onCheckedChange = SetNamingShowSinglePageNumberAction(viewModel),
            )
        }
        item { SettingsSectionTitle(stringResource(R.string.settings_naming_top_level_folder)) }
        itemsIndexed(TopLevelFolderMode.entries) { index, mode ->
            SettingsChoiceListItem(
                title = stringResource(
                    when (mode) {
                        TopLevelFolderMode.Never -> R.string.settings_naming_top_level_never
                        TopLevelFolderMode.MultipleItems -> R.string.settings_naming_top_level_multiple
                        TopLevelFolderMode.Always -> R.string.settings_naming_top_level_always
                    },
                ),
                selected = naming.topLevelFolderMode == mode,
                itemCount = TopLevelFolderMode.entries.size,
                itemIndex = index,
                onClick = { SetNamingTopLevelFolderModeAction(viewModel)(mode) },
            )
        }
        item { SubpageTrailingSpacer() }
    }
}

@Composable
private fun NamingTemplateEditor(
    label: String,
    template: String,
    defaultTemplate: String,
    onSave: (String) -> Unit,
    onReset: () -> Unit,
) {
    val editor = remember { NamingTemplateEditorState(template) }
    val scope = rememberCoroutineScope()
    OutlinedTextField(
        state = editor.field,
        label = { Text(label) },
        modifier = Modifier.fillMaxWidth().then(NamingEditorRelocationElement(editor)),
    )
    Row(horizontalArrangement = Arrangement.End, modifier = Modifier.fillMaxWidth()) {
        TextButton(onClick = {
            onReset()
            scope.launch { editor.replace(defaultTemplate) }
        }) { Text(stringResource(R.string.settings_naming_reset)) }
        TextButton(onClick = { onSave(editor.field.text.toString()) }) { Text(stringResource(R.string.settings_naming_save)) }
    }
}
