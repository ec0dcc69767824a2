/*
 * Marks a notification message read via markTimelineMessageRead and returns the resulting
 * chat-list row.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.ChatListRowFfi
import dev.ipf.marmotkit.Marmot

suspend fun Marmot.markNotificationRowRead(
    account: String,
    group: String,
    message: String,
): ChatListRowFfi = markTimelineMessageRead(account, group, message)
