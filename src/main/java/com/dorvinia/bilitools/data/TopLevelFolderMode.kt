/*
 * When a batch of downloads is put in a folder of its own.
 */
package com.dorvinia.bilitools.data

enum class TopLevelFolderMode {
    Never,
    MultipleItems,
    Always,
}
