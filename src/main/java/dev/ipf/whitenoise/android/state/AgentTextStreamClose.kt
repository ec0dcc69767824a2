package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.AgentStreamSubscription
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

/**
 * Reads the subscription through a shared reference, so a stream opened after construction is
 * still closed; when none was opened, the result holds null.
 */
internal class AgentTextStreamClose(
    private val subscription: Ref.ObjectRef<AgentStreamSubscription>,
) : suspend (CoroutineScope) -> Result<Unit?> {
    // Closes the subscription if one was opened; a failure is kept in the result.
    override suspend operator fun invoke(scope: CoroutineScope): Result<Unit?> = runCatching { subscription.element?.close() }
}
