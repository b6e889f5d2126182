/*
 * The site's audio quality ids, from the lowest to the highest.
 */
package com.dorvinia.bilitools.core

object AudioQualities {
    val allIds: List<Int> = listOf(30216, 30232, 30280, 30250, 30251)
}
