/*
 * Marks the item's group timeline read up to lastId and returns Marmot's resulting chat list row.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.ChatListRowFfi
import dev.ipf.marmotkit.Marmot

internal suspend fun Marmot.markAllReadRow(
    account: String,
    item: ChatListItem,
    lastId: String,
): ChatListRowFfi = markTimelineMessageRead(account, item.group.groupIdHex, lastId)
