/*
 * Turns text selection mode off when it is on but the body to render is null or blank.
 */
package dev.ipf.whitenoise.android.ui.conversation.messages

internal fun exitTextSelectionIfEmpty(
    textSelectionMode: Boolean,
    bodyTextToRender: String?,
    onTextSelectionModeChange: (Boolean) -> Unit,
) {
    if (textSelectionMode && bodyTextToRender.isNullOrBlank()) {
        onTextSelectionModeChange(false)
    }
}
