package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.ChatListRowFfi
import dev.ipf.marmotkit.Marmot

/**
 * Marks the timeline read up to the message id trimmed; a null result means no chat list row came
 * back.
 */
internal suspend fun markReadUpTo(
    marmot: Marmot,
    account: String,
    controller: ConversationController,
    trimmed: String,
): ChatListRowFfi? =
    marmot.markTimelineMessageRead(
        accountRef = account,
        groupIdHex = controller.group.groupIdHex,
        messageIdHex = trimmed,
    )
