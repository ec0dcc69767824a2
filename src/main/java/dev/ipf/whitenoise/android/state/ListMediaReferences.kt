package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.Marmot

/**
 * Passes null for referencingEventIdHex instead of naming one event.
 */
internal suspend fun Marmot.listMediaReferences(
    account: String,
    controller: ConversationController,
) = listMedia(
    accountId = account,
    groupIdHex = controller.group.groupIdHex,
    referencingEventIdHex = null,
)
