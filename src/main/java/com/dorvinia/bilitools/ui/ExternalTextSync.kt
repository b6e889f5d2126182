/*
 * Pairs a queue of unconfirmed string reports with a flag for an external write in progress.
 */
package com.dorvinia.bilitools.ui

internal class ExternalTextSync {
    val unconfirmedReports = ArrayDeque<String>()
    var writingExternalValue = false
}
