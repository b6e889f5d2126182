/*
 * Builds the copy entries for a title's subtitles by fetching the subtitle list and then each
 * subtitle's text through the given loaders. A failure or blank result becomes an entry with an
 * error message instead of an exception, but cancellation is rethrown. Requested languages that
 * are missing from the fetched list are added as placeholders with blank URLs.
 */
package com.dorvinia.bilitools.ui.parse

import com.dorvinia.bilitools.core.AppLog
import com.dorvinia.bilitools.data.getDisplayName
import com.dorvinia.bilitools.data.model.SubtitleInfo
import com.dorvinia.bilitools.data.subtitleLanguageDisplayName
import java.util.concurrent.CancellationException

suspend fun loadSubtitleCopyEntries(
    title: String,
    selection: SubtitleLanguageSelection,
    knownSubtitles: List<SubtitleInfo>,
    loadSubtitles: suspend () -> List<SubtitleInfo>,
    loadContent: suspend (SubtitleInfo) -> String,
    unavailableMessage: String,
    errorMessage: (Throwable) -> String,
): List<SubtitleCopyEntry> {
    if (selection.isEmpty()) return emptyList()
    // The All selection gives no requested languages, so no placeholders are added and a failure
    // yields a single entry.
    val requestedLanguages = (selection as? SubtitleLanguageSelection.Languages)?.languages.orEmpty()

    val fetchedList = try {
        loadSubtitles()
    } catch (cancellation: CancellationException) {
        // Rethrown so that coroutine cancellation is not turned into an error entry.
        throw cancellation
    } catch (error: Exception) {
        AppLog.w("SubtitleCopy", "[subtitle] copy failed", error)
        val message = errorMessage(error)
        return if (requestedLanguages.isEmpty()) {
            listOf(SubtitleCopyEntry(title, null, null, message))
        } else {
            requestedLanguages.map { lan ->
                SubtitleCopyEntry(
                    title = title,
                    language = knownSubtitles.missingSubtitlePlaceholder(lan).getDisplayName(),
                    text = null,
                    error = message,
                )
            }
        }
    }

    // Drops blank URLs and keeps the first subtitle for each language. For example, requesting
    // {"en","ja"} when only "en" is fetched gives the en subtitle plus a ja placeholder.
    val fetched = selectSubtitles(fetchedList, selection)
        .filter { it.url.isNotBlank() }
        .distinctBy { it.lan }
        .let { targets ->
            val found = targets.map { it.lan }.toSet()
            targets + requestedLanguages
                .filterNot(found::contains)
                .map { lan -> knownSubtitles.missingSubtitlePlaceholder(lan, fetchedList) }
        }

    // Empty only when no specific languages were requested, because otherwise placeholders fill
    // the list.
    if (fetched.isEmpty()) {
        return listOf(SubtitleCopyEntry(title, null, null, unavailableMessage))
    }
    return fetched.map { subtitle ->
        if (subtitle.url.isBlank()) {
            return@map SubtitleCopyEntry(title, subtitle.getDisplayName(), null, unavailableMessage)
        }
        try {
            // A blank body counts as unavailable.
            val text = loadContent(subtitle).takeIf { it.isNotBlank() }
            SubtitleCopyEntry(
                title = title,
                language = subtitle.getDisplayName(),
                text = text,
                error = if (text == null) unavailableMessage else null,
            )
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (error: Exception) {
            AppLog.w("SubtitleCopy", "[subtitle] copy failed", error)
            SubtitleCopyEntry(title, subtitle.getDisplayName(), null, errorMessage(error))
        }
    }
}

/**
 * Prefers a match from fallbackSource over the receiver and copies it with a blank URL. With no
 * match, it builds one from the language code.
 */
private fun List<SubtitleInfo>.missingSubtitlePlaceholder(
    lan: String,
    fallbackSource: List<SubtitleInfo> = emptyList(),
): SubtitleInfo {
    return (fallbackSource + this).firstOrNull { subtitle ->
        subtitle.lan == lan
    }?.copy(url = "") ?: SubtitleInfo(lan, subtitleLanguageDisplayName(lan), "")
}
