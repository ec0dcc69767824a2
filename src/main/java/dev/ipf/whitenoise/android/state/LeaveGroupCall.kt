/*
 * Forwards to Marmot's leaveGroup and returns the resulting send summary unchanged.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.Marmot
import dev.ipf.marmotkit.SendSummaryFfi

suspend fun Marmot.leaveGroupCall(
    account: String,
    groupIdHex: String,
): SendSummaryFfi = leaveGroup(account, groupIdHex)
