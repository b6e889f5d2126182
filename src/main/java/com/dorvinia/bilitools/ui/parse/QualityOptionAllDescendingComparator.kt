/*
 * Orders quality options by id, largest first. Equal ids compare as zero and keep their relative
 * order.
 */
package com.dorvinia.bilitools.ui.parse

internal class QualityOptionAllDescendingComparator : Comparator<QualityOption> {
    override fun compare(option: QualityOption, other: QualityOption): Int {
        return compareValues(other.id, option.id)
    }
}
