/*
 * Renders a parsed markdown message document as Compose UI and supports mention and link handling
 * around it. MarkdownMessageBody builds one shared inline style context and link listener, then
 * MarkdownBlock recursively lays out each block. Every text-bearing block goes through
 * MarkdownTextBlock, which reports its layout and window coordinates under a hierarchical key so
 * callers can hit-test selections and links. The helpers walk the same block and inline tree to
 * find profile mentions, rewrite plaintext mention tokens, and map a window position back to a
 * link destination. Taps reach onMentionClick or onLinkAction through a single remembered
 * listener.
 */
package dev.ipf.whitenoise.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.ipf.marmotkit.MarkdownBlockFfi
import dev.ipf.marmotkit.MarkdownDocumentFfi
import dev.ipf.marmotkit.MarkdownInlineFfi
import dev.ipf.marmotkit.MarkdownListKindFfi
import dev.ipf.marmotkit.MarkdownNostrEntityFfi
import dev.ipf.marmotkit.MarkdownNostrHrpFfi
import dev.ipf.whitenoise.android.ui.conversation.messages.MarkdownLinkLayoutReporter
import dev.ipf.whitenoise.android.ui.conversation.messages.SelectableTextLayoutReporter
import dev.ipf.whitenoise.android.ui.theme.Radii

/** Reports one text block's layout and window coordinates (nulls withdraw it) under its key. */
internal typealias BubbleImageReporter = (String, TextLayoutResult?, LayoutCoordinates?) -> Unit

/** Reports one text block's text, layout and coordinates for link hit testing (nulls withdraw). */
internal typealias MarkdownLinkTextReporter = (String, AnnotatedString, TextLayoutResult?, LayoutCoordinates?) -> Unit

/**
 * The listener tells mention clickables from other clickable tags by this prefix, so every other
 * clickable tag is passed to the link action unchanged.
 */
private const val MENTION_TAG_PREFIX = "mention:"
/**
 * Group 1 captures the token without "nostr:", so the resolver receives the bare npub1/nprofile1
 * value and the whole match, prefix included, is replaced.
 */
private val PLAINTEXT_MENTION = Regex("nostr:((?:npub1|nprofile1)[02-9ac-hj-np-z]+)")

/** Replaces `nostr:npub…` / `nostr:nprofile…` tokens with "@name"; unchanged without a resolver. */
fun String.resolveMentionsInPlaintext(mentionDisplayName: ((String) -> String)?): String {
    // With no resolver the receiver is returned as is and the regex never runs.
    val resolve = mentionDisplayName ?: return this
    // For example, "hi nostr:npub1qq" with a resolver mapping "npub1qq" to "Ann" becomes "hi
    // @Ann".
    return PLAINTEXT_MENTION.replace(this) { match -> "@" + resolve(match.groupValues[1]) }
}

/**
 * Only npub and nprofile entities count as people. Other entities are shown as raw "nostr:" text
 * by appendEntity and are ignored when checking whether the account was mentioned.
 */
private fun MarkdownNostrEntityFfi.isProfile(): Boolean =
    hrp == MarkdownNostrHrpFfi.NPUB || hrp == MarkdownNostrHrpFfi.NPROFILE

/**
 * Lazily walks inlines depth first and yields the entity of every mention and nostr URI. It
 * descends into emphasis, strong, strikethrough and link children; image alt text and all other
 * inlines yield nothing.
 */
private fun inlineMentions(inlines: List<MarkdownInlineFfi>): Sequence<MarkdownNostrEntityFfi> = sequence {
    for (inline in inlines) {
        when (inline) {
            is MarkdownInlineFfi.NostrMention -> yield(inline.entity)
            is MarkdownInlineFfi.NostrUri -> yield(inline.entity)
            is MarkdownInlineFfi.Emph -> yieldAll(inlineMentions(inline.children))
            is MarkdownInlineFfi.Strong -> yieldAll(inlineMentions(inline.children))
            is MarkdownInlineFfi.Strikethrough -> yieldAll(inlineMentions(inline.children))
            is MarkdownInlineFfi.Link -> yieldAll(inlineMentions(inline.children))
            else -> Unit
        }
    }
}

/**
 * Walks paragraphs, headings, nested quotes, every list item's blocks, and the table header plus
 * rows. Code blocks, math blocks and rules yield nothing.
 */
private fun blockMentions(blocks: List<MarkdownBlockFfi>): Sequence<MarkdownNostrEntityFfi> = sequence {
    for (block in blocks) {
        when (block) {
            is MarkdownBlockFfi.Paragraph -> yieldAll(inlineMentions(block.inlines))
            is MarkdownBlockFfi.Heading -> yieldAll(inlineMentions(block.inlines))
            is MarkdownBlockFfi.BlockQuote -> yieldAll(blockMentions(block.blocks))
            is MarkdownBlockFfi.ListBlock -> block.items.forEach { yieldAll(blockMentions(it.blocks)) }
            is MarkdownBlockFfi.Table -> (listOf(block.header) + block.rows).forEach { row ->
                row.forEach { cell -> yieldAll(inlineMentions(cell.inlines)) }
            }
            else -> Unit
        }
    }
}

/**
 * True when the document mentions the account [selfHex]: a profile mention whose bech32 resolves
 * (through [resolve]) to that account, ignoring case.
 */
fun documentMentionsAccount(
    tokens: MarkdownDocumentFfi,
    selfHex: String?,
    resolve: (String) -> String?,
): Boolean {
    // A null or blank account short-circuits to false before the tree is walked.
    if (selfHex.isNullOrBlank()) return false
    // any stops at the first match, and the walk is lazy, so later blocks are never visited. A
    // resolver returning null counts as no match.
    return blockMentions(tokens.blocks).any { entity ->
        entity.isProfile() && resolve(entity.bech32)?.equals(selfHex, ignoreCase = true) == true
    }
}

/** The link destination under [windowPosition] in this laid-out text, if any. */
fun MarkdownLinkTextLayout.linkUrlAt(windowPosition: Offset): String? {
    // Detached coordinates, such as from a block that left composition, give no link rather than
    // converting through a stale layout.
    if (!coordinates.isAttached) return null
    val local = coordinates.windowToLocal(windowPosition)
    val size = layoutResult.size
    // This bounds check is needed because getOffsetForPosition maps any point to the nearest
    // character. Without it, a tap beside the text would hit the edge character's link.
    if (local.x < 0f || local.y < 0f || local.x > size.width || local.y > size.height) return null
    // Links are looked up over the one-character range [offset, offset + 1). Only
    // LinkAnnotation.Url counts, so mention clickables never come back from this.
    val offset = layoutResult.getOffsetForPosition(local)
    return text.getLinkAnnotations(offset, offset + 1).firstNotNullOfOrNull { range ->
        (range.item as? LinkAnnotation.Url)?.url
    }
}

/** The link destination under [windowPosition] in any of these texts. */
fun Collection<MarkdownLinkTextLayout>.markdownLinkDestinationAt(windowPosition: Offset): String? =
    firstNotNullOfOrNull { it.linkUrlAt(windowPosition) }

/** Builds the styled text of a run of inlines. */
private fun AnnotatedString.Builder.appendInlines(inlines: List<MarkdownInlineFfi>, context: MarkdownInlineRenderContext) {
    // Recursion carries the enclosing styles and links onto nested children. For example, bold
    // inside a link stays both bold and tappable.
    for (inline in inlines) {
        when (inline) {
            is MarkdownInlineFfi.Text -> append(inline.content)
            is MarkdownInlineFfi.Code -> withStyle(context.codeStyle) { append(inline.content) }
            is MarkdownInlineFfi.Math -> withStyle(context.codeStyle) { append(inline.content) }
            is MarkdownInlineFfi.Autolink -> {
                // An email autolink gets a mailto: destination, while the visible text stays the
                // bare address.
                val url = if (inline.kind == dev.ipf.marmotkit.MarkdownAutolinkKindFfi.EMAIL) "mailto:${inline.url}" else inline.url
                withLink(LinkAnnotation.Url(url, TextLinkStyles(context.linkStyle), context.linkListener)) { append(inline.url) }
            }
            // A hard break becomes a newline and a soft break a space, so source line wrapping
            // does not wrap the bubble.
            MarkdownInlineFfi.HardBreak -> append('\n')
            MarkdownInlineFfi.SoftBreak -> append(' ')
            is MarkdownInlineFfi.Emph -> withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { appendInlines(inline.children, context) }
            is MarkdownInlineFfi.Strong -> withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { appendInlines(inline.children, context) }
            is MarkdownInlineFfi.Strikethrough ->
                withStyle(SpanStyle(textDecoration = TextDecoration.LineThrough)) { appendInlines(inline.children, context) }
            is MarkdownInlineFfi.Link ->
                withLink(LinkAnnotation.Url(inline.dest, TextLinkStyles(context.linkStyle), context.linkListener)) {
                    appendInlines(inline.children, context)
                }
            // Images are not loaded inline; their alt text (or address) stands as a link.
            is MarkdownInlineFfi.Image ->
                withLink(LinkAnnotation.Url(inline.dest, TextLinkStyles(context.linkStyle), context.linkListener)) {
                    // An image with no alt text shows its destination as the link text.
                    if (inline.alt.isEmpty()) append(inline.dest) else appendInlines(inline.alt, context)
                }
            is MarkdownInlineFfi.NostrMention -> appendEntity(inline.entity, context)
            is MarkdownInlineFfi.NostrUri -> appendEntity(inline.entity, context)
        }
    }
}

private fun AnnotatedString.Builder.appendEntity(entity: MarkdownNostrEntityFfi, context: MarkdownInlineRenderContext) {
    if (!entity.isProfile()) {
        append("nostr:")
        append(entity.bech32)
        return
    }
    // Without a display-name resolver, the mention reads "@" followed by the raw bech32.
    val name = context.mentionDisplayName?.invoke(entity.bech32) ?: entity.bech32
    // A mention of someone outside the group is drawn plain (no accent), when the roster is known.
    val member = context.isGroupMember?.invoke(entity.bech32) ?: true
    // With no roster callback every mention counts as a member, so it gets the accent style. Only
    // a roster answering false gives the plain medium-weight style.
    val style = if (member) {
        context.linkStyle.copy(
            textDecoration = TextDecoration.None,
            fontWeight = FontWeight.Medium,
            background = if (context.useDecorativeBackgrounds) context.linkStyle.color.copy(alpha = 0.12f) else Color.Unspecified,
        )
    } else {
        SpanStyle(fontWeight = FontWeight.Medium)
    }
    // The tag "mention:" + bech32 is split back apart by the listener in MarkdownMessageBody, so
    // onMentionClick receives just the bech32.
    withLink(LinkAnnotation.Clickable(MENTION_TAG_PREFIX + entity.bech32, TextLinkStyles(style), context.linkListener)) {
        append("@")
        append(name)
    }
}

/**
 * One text block of the body. Its layout and window coordinates go to the selection and link
 * reporters under [key] (withdrawn when the block leaves), and to [onLayout].
 */
@Composable
private fun MarkdownTextBlock(
    key: String,
    text: AnnotatedString,
    style: TextStyle,
    selectableReporter: BubbleImageReporter?,
    linkReporter: MarkdownLinkTextReporter,
    onLayout: ((TextLayoutResult) -> Unit)?,
    modifier: Modifier = Modifier,
) {
    // The tracker is keyed by the block key, so a block that moves to a new key starts with no
    // stale layout or coordinates.
    val tracker = remember(key) { MarkdownTextLayoutTracker() }
    // Read through State, so report() and the effect use the newest selection reporter without
    // restarting when the lambda changes.
    val latestSelectable = rememberUpdatedState(selectableReporter)
    // Layout and positioning callbacks can arrive in either order. Reporting waits until the
    // tracker holds both, and then every later update of either re-reports.
    fun report() {
        val layout = tracker.layoutResult ?: return
        val coordinates = tracker.coordinates ?: return
        latestSelectable.value?.invoke(key, layout, coordinates)
        linkReporter(key, text, layout, coordinates)
    }
    // Keyed by key and text, so the effect is disposed and rebuilt when the block's identity or
    // content changes.
    DisposableEffect(key, text) { MarkdownBodyTextDisposableEffect(latestSelectable.value, key, linkReporter, text) }
    Text(
        text = text,
        style = style,
        modifier = modifier.onGloballyPositioned { coordinates ->
            tracker.coordinates = coordinates
            // Positioning fires again when the block moves, for example on scroll, so reporters
            // always hold current window coordinates for hit testing.
            report()
        },
        onTextLayout = { result ->
            tracker.layoutResult = result
            onLayout?.invoke(result)
            report()
        },
    )
}

/**
 * A message body rendered from its markdown document: paragraphs, headings, quotes, lists, code,
 * tables and rules, with links and mentions tappable.
 */
@Composable
fun MarkdownMessageBody(
    document: MarkdownDocumentFfi,
    mentionDisplayName: (String) -> String,
    isRosterMember: ((String) -> Boolean)?,
    onMentionClick: (String) -> Unit,
    useAccentColors: Boolean,
    onLastLineLayout: (TextLayoutResult) -> Unit,
    selectableTextLayoutReporter: SelectableTextLayoutReporter?,
    linkLayoutReporter: MarkdownLinkLayoutReporter,
    onLinkAction: (String) -> Unit,
) {
    // The listener below is remembered once. These State holders let it call the latest callbacks
    // instead of the ones from the first composition.
    val latestOnMention = rememberUpdatedState(onMentionClick)
    val latestOnLink = rememberUpdatedState(onLinkAction)
    val linkListener = remember {
        // A Clickable carries either a mention tag or some other tag, and a Url carries the link
        // destination. All three end up at one of the two callbacks.
        LinkInteractionListener { annotation ->
            when (annotation) {
                is LinkAnnotation.Clickable ->
                    if (annotation.tag.startsWith(MENTION_TAG_PREFIX)) {
                        // For example, the tag "mention:npub1qq" calls onMentionClick("npub1qq").
                        latestOnMention.value(annotation.tag.removePrefix(MENTION_TAG_PREFIX))
                    } else {
                        latestOnLink.value(annotation.tag)
                    }
                is LinkAnnotation.Url -> latestOnLink.value(annotation.url)
            }
        }
    }
    // Rebuilt on each composition. Its fields are copied into the inline context, which is what
    // the block renderers actually read.
    val bodyContext = MarkdownBodyContext(
        linkListener = linkListener,
        mentionDisplayName = mentionDisplayName,
        isGroupMember = isRosterMember,
        useDecorativeBackgrounds = useAccentColors,
    )
    val contentColor = LocalContentColor.current
    // Without accent colors, links and mentions take the surrounding content color and are set
    // apart only by underline or weight.
    val accent = if (useAccentColors) MaterialTheme.colorScheme.primary else contentColor
    // The code span background and the mention background both appear only when decorative
    // backgrounds are on.
    val inlineContext = MarkdownInlineRenderContext(
        codeStyle = SpanStyle(
            fontFamily = FontFamily.Monospace,
            background = if (bodyContext.useDecorativeBackgrounds) contentColor.copy(alpha = 0.08f) else Color.Unspecified,
        ),
        linkStyle = SpanStyle(color = accent, textDecoration = TextDecoration.Underline),
        linkListener = bodyContext.linkListener,
        mentionDisplayName = bodyContext.mentionDisplayName,
        isGroupMember = bodyContext.isGroupMember,
        useDecorativeBackgrounds = bodyContext.useDecorativeBackgrounds,
    )
    val blocks = document.blocks
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Top-level keys are "b0", "b1" and so on. Nested blocks extend them with ".q", ".l" or
        // ".t" segments, so every text block in one body reports under a distinct key.
        blocks.forEachIndexed { index, block ->
            MarkdownBlock(
                key = "b$index",
                block = block,
                context = inlineContext,
                selectableReporter = selectableTextLayoutReporter,
                linkReporter = linkLayoutReporter,
                // Only the document's last block can carry the footer beside its last line.
                onLastLineLayout = if (index == blocks.lastIndex) onLastLineLayout else null,
            )
        }
    }
}

/**
 * Renders one block and recurses into quotes and lists. onLastLineLayout is forwarded only along
 * the path to the document's final block, and table cells never receive it.
 */
@Composable
private fun MarkdownBlock(
    key: String,
    block: MarkdownBlockFfi,
    context: MarkdownInlineRenderContext,
    selectableReporter: BubbleImageReporter?,
    linkReporter: MarkdownLinkTextReporter,
    onLastLineLayout: ((TextLayoutResult) -> Unit)?,
) {
    val body = MaterialTheme.typography.bodyLarge
    // Heading level is clamped to 1..6, and size is body + (7 − level) × 1.5 sp. With a 16 sp
    // body, a level-1 heading is 25 sp and a level-6 heading is 17.5 sp.
    when (block) {
        is MarkdownBlockFfi.Paragraph -> MarkdownTextBlock(
            key, buildAnnotatedString { appendInlines(block.inlines, context) }, body, selectableReporter, linkReporter, onLastLineLayout,
        )
        is MarkdownBlockFfi.Heading -> MarkdownTextBlock(
            key,
            buildAnnotatedString { appendInlines(block.inlines, context) },
            body.copy(fontWeight = FontWeight.Bold, fontSize = (body.fontSize.value + (7 - block.level.toInt().coerceIn(1, 6)) * 1.5f).sp),
            selectableReporter,
            linkReporter,
            onLastLineLayout,
        )
        is MarkdownBlockFfi.CodeBlock -> Box(
            modifier = Modifier
                .background(LocalContentColor.current.copy(alpha = 0.08f), RoundedCornerShape(Radii.sm))
                .horizontalScroll(rememberScrollState())
                .padding(8.dp),
        ) {
            // Trailing newlines are trimmed so the box has no empty last line. Inside
            // horizontalScroll, long code lines scroll instead of wrapping.
            MarkdownTextBlock(
                key, AnnotatedString(block.content.trimEnd('\n')), body.copy(fontFamily = FontFamily.Monospace, fontSize = 14.sp),
                selectableReporter, linkReporter, onLastLineLayout,
            )
        }
        is MarkdownBlockFfi.MathBlock -> MarkdownTextBlock(
            key, AnnotatedString(block.content), body.copy(fontFamily = FontFamily.Monospace), selectableReporter, linkReporter, onLastLineLayout,
        )
        is MarkdownBlockFfi.BlockQuote -> Row(modifier = Modifier.height(IntrinsicSize.Min)) {
            // The Row's IntrinsicSize.Min height is what lets this bar's fillMaxHeight match the
            // quoted content's height.
            Box(
                modifier = Modifier
                    .width(3.dp)
                    .fillMaxHeight()
                    .background(LocalContentColor.current.copy(alpha = 0.4f)),
            )
            Column(modifier = Modifier.padding(start = 8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Only the quote's last child can get the footer callback, and only if this quote
                // was itself passed it.
                block.blocks.forEachIndexed { i, child ->
                    MarkdownBlock("$key.q$i", child, context, selectableReporter, linkReporter, if (i == block.blocks.lastIndex) onLastLineLayout else null)
                }
            }
        }
        is MarkdownBlockFfi.ListBlock -> Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // In an ordered list, item i is numbered start + i followed by the delimiter. For
            // example, start 3 with "." gives "3.", "4.", "5.".
            block.items.forEachIndexed { i, item ->
                val marker = when (val kind = block.kind) {
                    is MarkdownListKindFfi.Bullet -> when (item.checked) {
                        // A bullet item with a checked state shows a ticked or empty box, and one
                        // without a state shows a plain bullet.
                        true -> "☑"
                        false -> "☐"
                        null -> "•"
                    }
                    is MarkdownListKindFfi.Ordered -> "${kind.start.toInt() + i}${kind.delimiter}"
                }
                Row {
                    // The marker is plain Text, not a MarkdownTextBlock, so it is never reported
                    // for selection or link hit testing.
                    Text("$marker ", style = body)
                    Column {
                        item.blocks.forEachIndexed { j, child ->
                            val last = i == block.items.lastIndex && j == item.blocks.lastIndex
                            // Only the last block of the last item receives the footer callback.
                            MarkdownBlock("$key.l$i.$j", child, context, selectableReporter, linkReporter, if (last) onLastLineLayout else null)
                        }
                    }
                }
            }
        }
        is MarkdownBlockFfi.Table -> Column(modifier = Modifier.horizontalScroll(rememberScrollState())) {
            (listOf(block.header) + block.rows).forEachIndexed { r, row ->
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Row 0 is the header and is drawn bold. Each row is laid out on its own
                    // inside a shared horizontal scroll.
                    row.forEachIndexed { c, cell ->
                        MarkdownTextBlock(
                            "$key.t$r.$c",
                            buildAnnotatedString { appendInlines(cell.inlines, context) },
                            if (r == 0) body.copy(fontWeight = FontWeight.Bold) else body,
                            selectableReporter,
                            linkReporter,
                            null,
                        )
                    }
                }
            }
        }
        // A rule has no text, so it is never reported and never takes the footer callback, even
        // when it is the last block.
        MarkdownBlockFfi.ThematicBreak -> HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
    }
}
