package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.SendSummaryFfi

/**
 * One forwarded text to a single target group through the core.
 * Throws on failure; callers count it toward the cross-chat toast.
 */
internal suspend fun WhiteNoiseAppState.forwardTextToGroup(
    account: String,
    groupIdHex: String,
    trimmed: String,
): SendSummaryFfi =
    marmotIo { sendForwardedText(account, groupIdHex, trimmed) }
