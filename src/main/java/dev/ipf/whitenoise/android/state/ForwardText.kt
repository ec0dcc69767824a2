/*
 * Forwards one text to several groups, each send held under that group's commit lock, then shows a
 * single toast summarizing the outcome.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.whitenoise.android.R

/** Forward [trimmed] as a text-only copy to each of [targets] through the core. */
suspend fun WhiteNoiseAppState.forwardText(targets: List<String>, account: String, trimmed: String) {
    // Each send is wrapped in runCatching, so a failing group is only counted and the remaining
    // targets are still tried.
    val failures =
        targets.count { target ->
            runCatching { withGroupCommitLock(account, target) { forwardTextToGroup(account, target, trimmed) } }.isFailure
        }
    val delivered = targets.size - failures
    // The all-succeeded branch comes first, so an empty target list shows the forwarded toast with
    // 0. For example, 3 targets with 1 failure reaches the partial toast as "2/3".
    when {
        failures == 0 -> presentText(AppText.Resource(R.string.toast_forwarded_to_chats, listOf(delivered)))
        delivered == 0 -> present(R.string.toast_forward_failed, true)
        else -> presentText(AppText.Resource(R.string.toast_forwarded_partial, listOf("$delivered/${targets.size}")))
    }
}
