package dev.ipf.whitenoise.android.notifications

import android.content.Context
import android.content.SharedPreferences

/**
 * Persists how far each notification reply got, keyed by its completion key, so a rerun of the
 * same work (after a crash, a retry or a redelivered action) never sends the reply twice.
 * Every write is committed synchronously; the Boolean results say whether it reached disk.
 */
class NotificationReplyCompletionStore(context: Context) {
    /**
     * Private to this app; every instance opens the same file.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Records that sending begins after [boundary]. When an earlier run already recorded a start
     * for this key, its boundary is kept and returned, so recovery looks from the first attempt.
     */
    fun markStarted(
        key: String,
        scope: String,
        boundary: NotificationReplyRecoveryBoundary,
    ): NotificationReplyRecoveryBoundary = synchronized(LOCK) {
        // A start recorded under a different scope falls through and is overwritten with this
        // scope and boundary.
        when (val existing = recoveryLookup(key)) {
            is NotificationReplyRecoveryLookup.Started ->
                if (existing.recoveryScope == scope) return@synchronized existing.boundary
            NotificationReplyRecoveryLookup.NotStarted -> Unit
            // A reply already sent, finished or given up is never rewound to "started".
            else -> return@synchronized boundary
        }
        // Whether this commit persisted is not reported; the caller receives the boundary either
        // way.
        prefs.edit()
            .putString(stateKey(key), STATE_STARTED)
            .putString(scopeKey(key), scope)
            .putLong(boundaryAtKey(key), boundary.timelineAt.toLong())
            .putString(boundaryIdKey(key), boundary.messageIdHex)
            .commit()
        boundary
    }

    /** Records the sent message; false when the write did not persist. */
    fun markCommittedMessage(key: String, messageIdHex: String): Boolean = synchronized(LOCK) {
        prefs.edit()
            .putString(stateKey(key), STATE_COMMITTED)
            .putString(messageKey(key), messageIdHex)
            .commit()
    }

    /** What is recorded for [key]. */
    fun recoveryLookup(key: String): NotificationReplyRecoveryLookup = synchronized(LOCK) {
        // An absent or unrecognised state reads as NotStarted. Missing details read as empty
        // strings or 0.
        when (prefs.getString(stateKey(key), null)) {
            STATE_STARTED -> NotificationReplyRecoveryLookup.Started(
                recoveryScope = prefs.getString(scopeKey(key), null).orEmpty(),
                boundary = NotificationReplyRecoveryBoundary(
                    timelineAt = prefs.getLong(boundaryAtKey(key), 0L).toULong(),
                    messageIdHex = prefs.getString(boundaryIdKey(key), null).orEmpty(),
                ),
            )
            STATE_COMMITTED -> NotificationReplyRecoveryLookup.Committed(
                prefs.getString(messageKey(key), null).orEmpty(),
            )
            STATE_COMPLETED -> NotificationReplyRecoveryLookup.Completed
            STATE_ABANDONED -> NotificationReplyRecoveryLookup.Abandoned(
                runCatching {
                    NotificationReplyAbandonedOutcome.valueOf(prefs.getString(outcomeKey(key), null).orEmpty())
                }.getOrDefault(NotificationReplyAbandonedOutcome.Failure),
            )
            else -> NotificationReplyRecoveryLookup.NotStarted
        }
    }

    /** Records that the reply and its follow-up steps are done; the recovery data is dropped. */
    fun markCompleted(key: String) {
        synchronized(LOCK) {
            // Clearing the details and setting the state go in one commit under the lock, so no
            // reader sees "completed" with stale recovery data.
            dropDetails(prefs.edit(), key)
                .putString(stateKey(key), STATE_COMPLETED)
                .commit()
        }
    }

    /** Records that the reply was given up; false when the write did not persist. */
    fun markAbandoned(key: String, outcome: NotificationReplyAbandonedOutcome): Boolean = synchronized(LOCK) {
        dropDetails(prefs.edit(), key)
            .putString(stateKey(key), STATE_ABANDONED)
            .putString(outcomeKey(key), outcome.name)
            .commit()
    }

    private fun dropDetails(editor: SharedPreferences.Editor, key: String): SharedPreferences.Editor =
        editor
            .remove(scopeKey(key))
            .remove(boundaryAtKey(key))
            .remove(boundaryIdKey(key))
            .remove(messageKey(key))

    /**
     * Each field of a reply is stored under its completion key plus a fixed suffix.
     */
    private fun stateKey(key: String) = "$key.state"
    private fun scopeKey(key: String) = "$key.scope"
    private fun boundaryAtKey(key: String) = "$key.boundaryAt"
    private fun boundaryIdKey(key: String) = "$key.boundaryId"
    private fun messageKey(key: String) = "$key.message"
    private fun outcomeKey(key: String) = "$key.outcome"

    private companion object {
        // One lock for every store object, since they all share the same preferences file.
        val LOCK = Any()
        const val PREFS_NAME = "notification_reply_completion"
        const val STATE_STARTED = "started"
        const val STATE_COMMITTED = "committed"
        const val STATE_COMPLETED = "completed"
        const val STATE_ABANDONED = "abandoned"
    }
}
