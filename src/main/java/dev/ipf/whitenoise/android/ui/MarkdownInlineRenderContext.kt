package dev.ipf.whitenoise.android.ui

import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.SpanStyle

/**
 * Callback and style inputs shared by all inline parsing for one message.
 */
internal class MarkdownInlineRenderContext(
    val codeStyle: SpanStyle,
    val linkStyle: SpanStyle,
    val linkListener: LinkInteractionListener?,
    val mentionDisplayName: ((String) -> String)?,
    val isGroupMember: ((String) -> Boolean)?,
    val useDecorativeBackgrounds: Boolean,
)
