/*
 * Fetches group details for a notification update's account and group, the same lookup
 * notificationConversationGroupDetails makes.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.GroupDetailsFfi
import dev.ipf.marmotkit.Marmot
import dev.ipf.marmotkit.NotificationUpdateFfi

internal suspend fun Marmot.preWarmGroupAvatarGroupDetails(update: NotificationUpdateFfi): GroupDetailsFfi =
    groupDetails(update.accountRef, update.groupIdHex)
