package dev.ipf.whitenoise.android.ui.group

import dev.ipf.whitenoise.android.state.ConversationController

/** Archive/unarchive; mirrors [toggleArchived]. */
suspend fun toggleArchivedFromMenu(controller: ConversationController): Boolean =
    controller.setArchived(!controller.group.archived)
