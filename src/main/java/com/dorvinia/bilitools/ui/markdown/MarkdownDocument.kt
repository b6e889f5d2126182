/*
 * Parsed Markdown: its blocks in order, and the composable that shows them.
 */
package com.dorvinia.bilitools.ui.markdown

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

/**
 * Holds parsed Markdown as a flat, ordered list of blocks and draws it with MarkdownContent.
 * MarkdownBlock is the closed set of block kinds that a parser produces and the composable must
 * handle, and its data classes give each block value equality. MarkdownContent lays the blocks out
 * in a column 8 dp apart, choosing a text style per kind, and recurses into a quote's nested
 * document. asCardPreview keeps the first blocks only, leaving their content untouched.
 */
data class MarkdownDocument(val blocks: List<MarkdownBlock>) {
    /** The start of the document, short enough for a card. */
    fun asCardPreview(): MarkdownDocument = MarkdownDocument(blocks.take(CARD_PREVIEW_BLOCKS))

    private companion object {
        // Counts top-level blocks: a whole quote counts as one, while each list item, nested or
        // not, counts on its own because lists are stored flat, so a seven-item list is cut after
        // six items.
        const val CARD_PREVIEW_BLOCKS = 6
    }
}

sealed interface MarkdownBlock {
    data class Heading(val level: Int, val text: AnnotatedString) : MarkdownBlock

    data class Paragraph(val text: AnnotatedString) : MarkdownBlock

    /**
     * depth is the nesting level, 0 for a top-level item; marker is the ready-made label, such as
     * "•" or "3.".
     */
    data class ListItem(val depth: Int, val marker: String, val text: AnnotatedString) : MarkdownBlock

    data class Code(val text: String) : MarkdownBlock

    data class Quote(val document: MarkdownDocument) : MarkdownBlock

    data object Divider : MarkdownBlock
}

/** Draws a [MarkdownDocument] as text; links open when tapped. */
@Composable
fun MarkdownContent(document: MarkdownDocument, modifier: Modifier = Modifier) {
    val typography = MaterialTheme.typography
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        document.blocks.forEach { block ->
            when (block) {
                is MarkdownBlock.Heading -> Text(
                    block.text,
                    style = when (block.level) {
                        // Levels 3 to 6, and any other value, share titleSmall.
                        1 -> typography.titleLarge
                        2 -> typography.titleMedium
                        else -> typography.titleSmall
                    },
                )
                is MarkdownBlock.Paragraph -> Text(block.text, style = typography.bodyMedium)
                is MarkdownBlock.ListItem -> Row(Modifier.padding(start = (16 * block.depth).dp)) {
                    // The marker and text are separate Row children, so wrapped lines of text stay
                    // aligned under the text, not under the marker; depth 2 indents the whole row
                    // by 32 dp.
                    Text(block.marker, style = typography.bodyMedium, modifier = Modifier.padding(end = 8.dp))
                    Text(block.text, style = typography.bodyMedium)
                }
                is MarkdownBlock.Code -> Text(
                    block.text,
                    style = typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(MaterialTheme.colorScheme.surfaceContainerHighest, MaterialTheme.shapes.small)
                        .padding(12.dp),
                )
                is MarkdownBlock.Quote -> MarkdownContent(block.document, Modifier.padding(start = 12.dp))
                // A quote adds 12 dp of start padding per nesting level, since each nested quote
                // recurses with its own padding.
                MarkdownBlock.Divider -> HorizontalDivider()
            }
        }
    }
}
