package dev.ipf.whitenoise.android.ui

import androidx.compose.ui.text.LinkInteractionListener

/** Inputs for constructing the chat bubble body Composable. */
internal data class MarkdownBodyContext(
    val linkListener: LinkInteractionListener,
    val mentionDisplayName: ((String) -> String)?,
    val isGroupMember: ((String) -> Boolean)?,
    val useDecorativeBackgrounds: Boolean,
)
