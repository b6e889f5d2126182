/*
 * Parses the markdown with the GitHub-flavoured parser and converts the resulting document into
 * its card preview form.
 */
package com.dorvinia.bilitools.ui.parse

import com.dorvinia.bilitools.ui.markdown.GithubMarkdownParser
import com.dorvinia.bilitools.ui.markdown.MarkdownDocument

internal suspend fun aiSummaryMarkdownPreviewDocument(markdown: String): MarkdownDocument {
    return GithubMarkdownParser
        .parse(markdown)
        .asCardPreview()
}
