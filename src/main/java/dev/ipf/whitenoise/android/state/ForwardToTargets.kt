package dev.ipf.whitenoise.android.state

import dev.ipf.whitenoise.android.R
import java.util.concurrent.CancellationException

/**
 * Forwards [bodies] to each of [targets] sequentially. Shows a count toast when every
 * target succeeds, an error toast when nothing was sent, and a partial-success toast otherwise.
 */
internal suspend fun WhiteNoiseAppState.forwardToTargets(
    targets: List<String>,
    account: String,
    bodies: List<String>,
) {
    var completeTargets = 0
    var successfulSends = 0
    targets.forEach { groupIdHex ->
        var targetComplete = true
        try {
            // The lock covers the whole batch for one group, so its bodies are sent in order.
            withGroupCommitLock(account, groupIdHex) {
                val (sends, complete) = forwardBodies(bodies, account, groupIdHex)
                successfulSends += sends
                targetComplete = complete
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // A failure taking the lock marks this target incomplete but leaves the other targets
            // to be tried.
            targetComplete = false
        }
        if (targetComplete) completeTargets++
    }
    when {
        // An empty target list also lands here, showing a count of zero.
        completeTargets == targets.size ->
            presentText(
                AppText.Resource(
                    R.string.toast_forwarded_to_chats,
                    listOf(completeTargets),
                ),
            )
        // Reached only when some target failed and not a single body went out anywhere.
        successfulSends == 0 ->
            present(R.string.toast_forward_batch_failed, true)
        else ->
            present(R.string.toast_forwarded_batch_partial, true)
    }
}
