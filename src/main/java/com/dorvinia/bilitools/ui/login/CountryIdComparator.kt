/*
 * Holds the Comparator that sorts CountryInfo values for the sign-in country list.
 */
package com.dorvinia.bilitools.ui.login

import com.dorvinia.bilitools.data.CountryInfo

/**
 * Orders countries by ascending id.
 */
internal class CountryIdComparator : Comparator<CountryInfo> {
    /**
     * compareValues returns zero for equal ids, and puts a null id before any non-null one.
     */
    override fun compare(a: CountryInfo, b: CountryInfo): Int =
        compareValues(a.id, b.id)
}
