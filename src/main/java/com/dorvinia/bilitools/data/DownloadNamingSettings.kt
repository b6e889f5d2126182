package com.dorvinia.bilitools.data

import com.dorvinia.bilitools.core.naming.NamingShape
import com.dorvinia.bilitools.core.naming.NamingTemplateScope

/** How downloaded files and folders are named; [templates] holds the user's own templates. */
data class DownloadNamingSettings(
    val cleanSeparators: Boolean = true,
    val overwriteExistingFiles: Boolean = false,
    val showSinglePageNumber: Boolean = false,
    val topLevelFolderMode: TopLevelFolderMode = TopLevelFolderMode.Never,
    val templates: Map<NamingShape, Map<NamingTemplateScope, String>> = emptyMap(),
)
