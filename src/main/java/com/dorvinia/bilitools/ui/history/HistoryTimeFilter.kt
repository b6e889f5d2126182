/*
 * Time ranges for filtering history, including a user-defined custom range.
 */
package com.dorvinia.bilitools.ui.history

enum class HistoryTimeFilter {
    All,
    Today,
    Yesterday,
    Week,
    Custom
}
