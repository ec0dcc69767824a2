/*
 * Closes an optional group state subscription and does nothing when it is null.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.GroupStateSubscription

internal class CloseGroupSubscription(
    private val subscription: GroupStateSubscription?,
) {
    /**
     * runCatching returns any failure from close as a Result instead of throwing it.
     */
    suspend operator fun invoke() = runCatching { subscription?.close() }

}
