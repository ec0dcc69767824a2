package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.Marmot
import dev.ipf.marmotkit.SendSummaryFfi

/** Forwarded text to one group. */
suspend fun Marmot.sendForwardedText(
    account: String,
    groupIdHex: String,
    trimmed: String,
): SendSummaryFfi = sendText(account, groupIdHex, trimmed)
