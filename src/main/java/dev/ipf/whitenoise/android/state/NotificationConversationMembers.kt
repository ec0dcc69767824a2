/*
 * Lists the members of the group a notification update belongs to, queried under the update's
 * account reference.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.AppGroupMemberRecordFfi
import dev.ipf.marmotkit.Marmot
import dev.ipf.marmotkit.NotificationUpdateFfi

internal suspend fun Marmot.notificationConversationMembers(update: NotificationUpdateFfi): List<AppGroupMemberRecordFfi> =
    groupMembers(update.accountRef, update.groupIdHex)
