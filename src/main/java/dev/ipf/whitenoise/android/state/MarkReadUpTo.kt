package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.ChatListRowFfi
import dev.ipf.marmotkit.Marmot

/**
 * Marks the timeline read up to targetMessageId; a null result means no chat list row came back.
 */
internal suspend fun markReadUpTo(
    marmot: Marmot,
    account: String,
    controller: ConversationController,
    trimmed: String,
): ChatListRowFfi? =
    marmot.markTimelineMessageRead(
        account = account,
        groupId = controller.group.groupIdHex,
        targetMessageId = trimmed,
    )
