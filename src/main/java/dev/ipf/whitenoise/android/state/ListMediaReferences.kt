package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.Marmot

/**
 * Passes null for the limit, so every media record of the group is listed.
 */
internal suspend fun Marmot.listMediaReferences(
    account: String,
    controller: ConversationController,
) = listMedia(
    accountRef = account,
    groupIdHex = controller.group.groupIdHex,
    limit = null,
)
