/*
 * Bundles whether the mention picker is enabled with its mention candidates.
 */
package dev.ipf.whitenoise.android.ui.conversation.composer

import dev.ipf.whitenoise.android.core.MentionComposer

internal data class ConversationMentionPickerState(
    val enabled: Boolean,
    val candidates: List<MentionComposer.Candidate>,
)
