/*
 * Milestones stored as pending; Launch and Downloads carry the count reached.
 */
package com.dorvinia.bilitools.data

sealed interface EggMilestone {
    data class Launch(val count: Int) : EggMilestone
    data class Downloads(val count: Int) : EggMilestone
    data object Terabyte : EggMilestone
}
