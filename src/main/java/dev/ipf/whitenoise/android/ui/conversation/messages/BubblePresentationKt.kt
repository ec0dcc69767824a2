/*
 * Chooses a message bubble's background, text and mention-accent colors from its state flags, an
 * optional custom color and theme tokens, and colorFromArgb turns each result into a Compose
 * color. The branches are tried in order, so the first match wins, and every branch keeps the
 * tokens' mention accent.
 */
package dev.ipf.whitenoise.android.ui.conversation.messages

import androidx.compose.ui.graphics.Color

import dev.ipf.whitenoise.android.state.readableTextArgb

/**
 * The Long is read as a packed ARGB value, so 0xFF000000L gives opaque black.
 */
fun colorFromArgb(argb: Long): Color = Color(argb)

fun resolveBubblePresentationArgb(
    invalidated: Boolean,
    deleted: Boolean,
    amoled: Boolean,
    mine: Boolean,
    customArgb: Long?,
    tokens: BubblePresentationTokens,
): BubblePresentation = when {
    // An invalidated bubble renders with the error background/content colors.
    invalidated -> BubblePresentation(
        backgroundArgb = tokens.errorBackgroundArgb,
        contentArgb = tokens.errorContentArgb,
        mentionAccentArgb = tokens.mentionAccentArgb,
    )

    // This branch and the next come before the customArgb check, so a deleted bubble ignores any
    // custom color; with amoled on, its background is opaque black.
    deleted && amoled -> BubblePresentation(
        backgroundArgb = 0xFF000000L,
        contentArgb = tokens.surfaceContentArgb,
        mentionAccentArgb = tokens.mentionAccentArgb,
    )

    deleted -> BubblePresentation(
        backgroundArgb = tokens.surfaceBackgroundArgb,
        contentArgb = tokens.surfaceContentArgb,
        mentionAccentArgb = tokens.mentionAccentArgb,
    )

    // Reached only when the bubble is neither invalidated nor deleted, so a custom color overrides
    // both the amoled and mine styles.
    customArgb != null -> BubblePresentation(
        backgroundArgb = customArgb,
        // Fall back to the surface content color when no readable text color is available.
        contentArgb = readableTextArgb(customArgb) ?: tokens.surfaceContentArgb,
        mentionAccentArgb = tokens.mentionAccentArgb,
    )

    amoled -> BubblePresentation(
        backgroundArgb = 0xFF000000L,
        contentArgb = tokens.surfaceContentArgb,
        mentionAccentArgb = tokens.mentionAccentArgb,
    )

    mine -> BubblePresentation(
        backgroundArgb = tokens.mineBackgroundArgb,
        contentArgb = tokens.mineContentArgb,
        mentionAccentArgb = tokens.mentionAccentArgb,
    )

    else -> BubblePresentation(
        backgroundArgb = tokens.surfaceBackgroundArgb,
        contentArgb = tokens.surfaceContentArgb,
        mentionAccentArgb = tokens.mentionAccentArgb,
    )
}
