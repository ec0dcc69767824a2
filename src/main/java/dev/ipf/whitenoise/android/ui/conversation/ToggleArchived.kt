package dev.ipf.whitenoise.android.ui.conversation

import dev.ipf.whitenoise.android.state.ConversationController

/**
 * Flips the group's archived flag by passing its negation to setArchived.
 */
internal suspend fun ConversationController.toggleArchived() {
    setArchived(!group.archived)
}
