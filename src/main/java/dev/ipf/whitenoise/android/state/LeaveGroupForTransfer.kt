/*
 * Leaves the given group for the account and returns the send summary from leaveGroup.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.Marmot
import dev.ipf.marmotkit.SendSummaryFfi

suspend fun Marmot.leaveGroupForTransfer(account: String, groupIdHex: String): SendSummaryFfi =
    leaveGroup(account, groupIdHex)
