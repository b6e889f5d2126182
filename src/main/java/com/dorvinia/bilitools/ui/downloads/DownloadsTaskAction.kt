/*
 * The three per-task actions: open, share and delete.
 */
package com.dorvinia.bilitools.ui.downloads

enum class DownloadsTaskAction { Open, Share, Delete }
