package dev.ipf.marmotkit

/**
 * A snapshot of session-wide relay health as reported by the SDK pool.
 *
 * @property sdkBacked Whether these counters come from the SDK-backed relay pool.
 * @property totalRelays Total SDK relays tracked by the pool.
 * @property initialized SDK relays initialized but not yet attempting.
 * @property pending SDK relays queued for connection.
 * @property connecting SDK relays actively dialing.
 * @property connected SDK relays with a live connection.
 * @property disconnected SDK relays previously connected and now disconnected.
 * @property terminated SDK relays terminated.
 * @property banned SDK relays banned by the pool.
 * @property sleeping SDK relays held asleep.
 * @property connectionAttempts Aggregate count of SDK socket dial attempts.
 * @property connectionSuccesses Aggregate count of SDK socket dial successes.
 */
public data class RelayHealthFfi(
    var sdkBacked: Boolean,
    var totalRelays: kotlin.UInt,
    var initialized: kotlin.UInt,
    var pending: kotlin.UInt,
    var connecting: kotlin.UInt,
    var connected: kotlin.UInt,
    var disconnected: kotlin.UInt,
    var terminated: kotlin.UInt,
    var banned: kotlin.UInt,
    var sleeping: kotlin.UInt,
    var connectionAttempts: kotlin.UInt,
    var connectionSuccesses: kotlin.UInt,
) {
    /**
     * Empty companion exists only as an extension point. Counters are unsigned 32-bit, so
     * subtracting them (such as connectionAttempts minus connectionSuccesses) must not run below
     * zero. The state buckets from initialized through sleeping are separate fields, and nothing
     * here checks that they add up to totalRelays.
     */
    companion object
}
