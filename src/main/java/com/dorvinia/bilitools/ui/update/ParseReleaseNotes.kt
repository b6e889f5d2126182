/*
 * Parses a release's Markdown body with GithubMarkdownParser and passes the release's HTML URL
 * along with it. Because it suspends, callers must run it in a coroutine.
 */
package com.dorvinia.bilitools.ui.update

import com.dorvinia.bilitools.data.ReleaseInfo
import com.dorvinia.bilitools.ui.markdown.GithubMarkdownParser
import com.dorvinia.bilitools.ui.markdown.MarkdownDocument

internal suspend fun parseReleaseNotes(release: ReleaseInfo): MarkdownDocument {
    return GithubMarkdownParser.parse(release.bodyMarkdown, release.htmlUrl)
}
