package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.Marmot
import dev.ipf.marmotkit.SendSummaryFfi

/** One batch recipient's send through the core ([sendText]). */
suspend fun Marmot.sendBatchText(
    account: String,
    groupIdHex: String,
    body: String,
): SendSummaryFfi = sendText(account, groupIdHex, body)
