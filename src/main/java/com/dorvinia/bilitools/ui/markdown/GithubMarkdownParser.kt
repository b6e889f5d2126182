/*
 * Parses Markdown as GitHub writes it (with ~~strikethrough~~) into a [MarkdownDocument].
 */
package com.dorvinia.bilitools.ui.markdown

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.commonmark.ext.gfm.strikethrough.Strikethrough
import org.commonmark.ext.gfm.strikethrough.StrikethroughExtension
import org.commonmark.node.BlockQuote
import org.commonmark.node.BulletList
import org.commonmark.node.Code
import org.commonmark.node.Emphasis
import org.commonmark.node.FencedCodeBlock
import org.commonmark.node.HardLineBreak
import org.commonmark.node.Heading
import org.commonmark.node.IndentedCodeBlock
import org.commonmark.node.Link
import org.commonmark.node.ListItem
import org.commonmark.node.Node
import org.commonmark.node.OrderedList
import org.commonmark.node.Paragraph
import org.commonmark.node.SoftLineBreak
import org.commonmark.node.StrongEmphasis
import org.commonmark.node.Text
import org.commonmark.node.ThematicBreak
import org.commonmark.parser.Parser

/**
 * Parses Markdown with commonmark and its strikethrough extension off the main thread, then
 * flattens the node tree into an ordered list of MarkdownBlock values. parse hands the first
 * top-level node to collectBlocks, which walks siblings and maps each block node to one block;
 * quotes recurse into a nested document at the same depth, while lists are flattened into ListItem
 * entries whose depth grows by one per nesting level. inline turns a block's inline children into
 * an AnnotatedString, stacking styles for nested emphasis, code, strikethrough and links, and
 * links pass through resolve to join relative targets with the optional base URL.
 */
object GithubMarkdownParser {
    /**
     * Built once and reused by every parse call.
     */
    private val parser = Parser.builder().extensions(listOf(StrikethroughExtension.create())).build()

    /** Relative links resolve against [baseUrl] where one is given. */
    suspend fun parse(markdown: String, baseUrl: String? = null): MarkdownDocument = withContext(Dispatchers.Default) {
        val blocks = mutableListOf<MarkdownBlock>()
        // An empty input yields a document node with no children, so the loop never runs and the
        // result has zero blocks.
        collectBlocks(parser.parse(markdown).firstChild, blocks, baseUrl, depth = 0)
        MarkdownDocument(blocks)
    }

    /** Turns [first] and the nodes after it into blocks; list items nest one [depth] deeper. */
    private fun collectBlocks(first: Node?, out: MutableList<MarkdownBlock>, baseUrl: String?, depth: Int) {
        var node = first
        while (node != null) {
            when (node) {
                is Heading -> out += MarkdownBlock.Heading(node.level, inline(node, baseUrl))
                is Paragraph -> out += MarkdownBlock.Paragraph(inline(node, baseUrl))
                is FencedCodeBlock -> out += MarkdownBlock.Code(node.literal.trimEnd())
                is IndentedCodeBlock -> out += MarkdownBlock.Code(node.literal.trimEnd())
                is BlockQuote -> out += MarkdownBlock.Quote(
                    MarkdownDocument(mutableListOf<MarkdownBlock>().also { collectBlocks(node.firstChild, it, baseUrl, depth) }),
                )
                is ThematicBreak -> out += MarkdownBlock.Divider
                is BulletList, is OrderedList -> {
                    // Numbering starts from the list's own start marker, so a list written from 3
                    // gives "3.", "4." and so on; bullet lists, and a missing start number, fall
                    // back to 0, which a bullet list never reads.
                    var number = (node as? OrderedList)?.markerStartNumber ?: 0
                    var item = node.firstChild
                    // Stops at the first child that is not a list item.
                    while (item is ListItem) {
                        val lead = item.firstChild
                        val marker = if (node is OrderedList) "${number++}." else "•"
                        // Only a leading paragraph becomes the item's text; an item that opens
                        // with, say, a code block gets an empty text and that block is emitted by
                        // the recursive call below.
                        out += MarkdownBlock.ListItem(depth, marker, if (lead is Paragraph) inline(lead, baseUrl) else AnnotatedString(""))
                        // Starting after the lead paragraph keeps it from being emitted twice; a
                        // sub-list inside a top-level item comes out as items of depth 1.
                        collectBlocks(if (lead is Paragraph) lead.next else lead, out, baseUrl, depth + 1)
                        item = item.next
                    }
                }
            }
            // Block nodes that match no branch above, such as raw HTML blocks, fall through and
            // produce nothing.
            node = node.next
        }
    }

    private fun inline(block: Node, baseUrl: String?): AnnotatedString = buildAnnotatedString {
        // This local append takes a Node, so it overloads the builder's String and Char appends;
        // each container recurses inside withStyle or withLink, so bold inside italic text gets
        // both styles.
        fun append(node: Node) {
            var child = node.firstChild
            while (child != null) {
                when (child) {
                    is Text -> append(child.literal)
                    is Code -> withStyle(SpanStyle(fontFamily = FontFamily.Monospace)) { append(child.literal) }
                    is Emphasis -> withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { append(child) }
                    is StrongEmphasis -> withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(child) }
                    is Strikethrough -> withStyle(SpanStyle(textDecoration = TextDecoration.LineThrough)) { append(child) }
                    is Link -> withLink(LinkAnnotation.Url(resolve(child.destination, baseUrl))) { append(child) }
                    is SoftLineBreak -> append(' ')
                    is HardLineBreak -> append('\n')
                    else -> append(child)
                }
                child = child.next
            }
        }
        append(block)
    }

    /**
     * With no base, a base that okhttp cannot parse as an HTTP or HTTPS URL, or a destination it
     * cannot resolve, the destination is kept as written; otherwise a relative path resolves
     * against the base's directory as a browser would.
     */
    private fun resolve(destination: String, baseUrl: String?): String =
        baseUrl?.toHttpUrlOrNull()?.resolve(destination)?.toString() ?: destination
}
