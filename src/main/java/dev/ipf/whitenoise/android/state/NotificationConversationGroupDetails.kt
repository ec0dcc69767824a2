/*
 * Fetches group details for the account and group a notification update names, passing both fields
 * straight through.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.GroupDetailsFfi
import dev.ipf.marmotkit.Marmot
import dev.ipf.marmotkit.NotificationUpdateFfi

internal suspend fun Marmot.notificationConversationGroupDetails(update: NotificationUpdateFfi): GroupDetailsFfi =
    groupDetails(update.accountRef, update.groupIdHex)
