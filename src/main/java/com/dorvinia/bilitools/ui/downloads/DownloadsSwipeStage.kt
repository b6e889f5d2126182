/*
 * Three swipe stages, declared in order from revealing records to deleting files.
 */
package com.dorvinia.bilitools.ui.downloads

enum class DownloadsSwipeStage { RevealRecords, ClearRecords, DeleteFiles }
