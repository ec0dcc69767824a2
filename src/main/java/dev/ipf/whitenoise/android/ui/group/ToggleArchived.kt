package dev.ipf.whitenoise.android.ui.group

import dev.ipf.whitenoise.android.state.ConversationController

// Flips the group's archived flag and returns the controller's result.
suspend fun toggleArchived(controller: ConversationController): Boolean =
    controller.setArchived(!controller.group.archived)
