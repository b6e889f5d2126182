/*
 * Gives audio options a fixed ordering taken from the AudioQualities id list.
 */
package com.dorvinia.bilitools.ui.parse

import com.dorvinia.bilitools.core.AudioQualities

// 按音质在 AudioQualities.allIds 中的位置降序排列。
internal class AudioOptionDescendingComparator : Comparator<AudioOption> {
    override fun compare(option: AudioOption, other: AudioOption): Int {
        // The arguments are swapped to reverse the order. Ids missing from allIds get index -1 and
        // so sort last.
        return compareValues(
            AudioQualities.allIds.indexOf(other.id),
            AudioQualities.allIds.indexOf(option.id),
        )
    }
}
