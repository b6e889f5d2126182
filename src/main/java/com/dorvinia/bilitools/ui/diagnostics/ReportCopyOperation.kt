/*
 * Copies the file at a local path into the stream opened for a content URI and returns the number
 * of bytes written.
 */
package com.dorvinia.bilitools.ui.diagnostics

import android.content.Context
import android.net.Uri

import java.io.File
import java.io.FileInputStream
import java.io.IOException

internal class ReportCopyOperation(
    private val context: Context,
    private val uri: Uri,
    private val path: String,
) {
    /**
     * A null stream becomes an IOException, and `use` closes both streams even if copying throws.
     */
    fun run(): Long =
        context.contentResolver.openOutputStream(uri)?.use { output ->
            FileInputStream(File(path)).use { input -> input.copyTo(output) }
        } ?: throw IOException("Unable to open report destination")
}
