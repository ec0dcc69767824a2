package dev.ipf.whitenoise.android.state

import java.util.concurrent.CancellationException

/** Forwards [bodies] one at a time; returns the count sent and whether all succeeded. */
internal suspend fun WhiteNoiseAppState.forwardBodies(
    bodies: List<String>,
    account: String,
    groupIdHex: String,
): Pair<Int, Boolean> {
    var successfulSends = 0
    var targetComplete = true
    bodies.forEach { body ->
        try {
            marmotIo { sendBatchText(account, groupIdHex, body) }
            successfulSends++
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the scope can stop; the catch below would otherwise
            // swallow it and keep sending.
            throw e
        } catch (e: Throwable) {
            // A failed body does not stop the loop; later bodies are still tried.
            targetComplete = false
        }
    }
    return successfulSends to targetComplete
}
