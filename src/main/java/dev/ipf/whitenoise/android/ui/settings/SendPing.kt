/*
 * Sends the text "ping at" plus the current Unix time in seconds to an account's group and returns
 * the send summary.
 */
package dev.ipf.whitenoise.android.ui.settings

import dev.ipf.marmotkit.Marmot
import dev.ipf.marmotkit.SendSummaryFfi

internal suspend fun Marmot.sendPing(account: String, groupId: String): SendSummaryFfi {
    val timestamp = System.currentTimeMillis() / 1_000L
    return sendText(account, groupId, "ping at $timestamp")
}
