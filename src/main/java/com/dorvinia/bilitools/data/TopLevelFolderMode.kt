package com.dorvinia.bilitools.data

/** When a batch of downloads is put in a folder of its own. */
enum class TopLevelFolderMode {
    Never,
    MultipleItems,
    Always,
}
