/*
 * Loads message records for the group and account a notification update points to.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.AppMessageRecordFfi
import dev.ipf.marmotkit.Marmot
import dev.ipf.marmotkit.NotificationUpdateFfi

/**
 * The limit is a fixed unsigned 30, so callers cannot widen or narrow the batch.
 */
internal suspend fun Marmot.notificationMessages(update: NotificationUpdateFfi): List<AppMessageRecordFfi> =
    messages(
        accountRef = update.accountRef,
        groupIdHex = update.groupIdHex,
        limit = 30u,
    )
