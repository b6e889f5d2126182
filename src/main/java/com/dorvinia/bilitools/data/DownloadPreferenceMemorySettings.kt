/*
 * Holds whether download preferences are remembered and for which groups.
 */
package com.dorvinia.bilitools.data

data class DownloadPreferenceMemorySettings(
    val enabled: Boolean = true,
    val groups: Set<DownloadPreferenceGroup> = DEFAULT_GROUPS
) {
    /**
     * A disabled setting remembers no group, even if groups still lists it.
     */
    fun remembers(group: DownloadPreferenceGroup): Boolean = enabled && group in groups

    companion object {
        val DEFAULT_GROUPS = setOf(
            DownloadPreferenceGroup.Embedding,
            DownloadPreferenceGroup.MiscExports,
            DownloadPreferenceGroup.Nfo,
            DownloadPreferenceGroup.Danmaku,
            DownloadPreferenceGroup.Images,
            DownloadPreferenceGroup.Opus
        )
    }
}
