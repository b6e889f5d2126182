/*
 * The link a VIEW intent opens, or the first link in a SEND intent's text; null when there is none.
 */
package com.dorvinia.bilitools.ui

import android.content.Intent

fun Intent.extractExternalDownloadUrl(): String? = when (action) {
    Intent.ACTION_VIEW -> dataString?.takeIf { it.isNotBlank() }
    Intent.ACTION_SEND -> getStringExtra(Intent.EXTRA_TEXT)?.let { text ->
        Regex("https?://\\S+").find(text)?.value ?: text.trim().takeIf { it.isNotEmpty() }
    }
    else -> null
}
