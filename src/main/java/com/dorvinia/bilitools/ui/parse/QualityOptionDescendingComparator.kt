/*
 * Sorts quality options by numeric id, highest first, by swapping the compareValues arguments.
 */
package com.dorvinia.bilitools.ui.parse

internal class QualityOptionDescendingComparator : Comparator<QualityOption> {
    override fun compare(option: QualityOption, other: QualityOption): Int {
        return compareValues(other.id, option.id)
    }
}
