/*
 * Closes the reaction sheet by setting its open state to false when the participant list is empty;
 * a non-empty list leaves the state unchanged.
 */
package dev.ipf.whitenoise.android.ui.conversation.messages

import androidx.compose.runtime.MutableState
import dev.ipf.whitenoise.android.state.ReactionParticipant

internal fun closeReactionSheetIfEmpty(
    participants: List<ReactionParticipant>,
    reactionSheetOpen: MutableState<Boolean>,
) {
    if (participants.isEmpty()) {
        reactionSheetOpen.value = false
    }
}
