/*
 * Sends a notification reply body as a text message to the given account's group on Marmot.
 */
package dev.ipf.whitenoise.android.notifications

import dev.ipf.marmotkit.Marmot
import dev.ipf.marmotkit.SendSummaryFfi

internal suspend fun Marmot.sendNotificationReplySummary(
    account: String,
    group: String,
    body: String,
): SendSummaryFfi = sendText(account, group, body)
