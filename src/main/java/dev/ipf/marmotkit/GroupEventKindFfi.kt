/*
 * Represents each kind of group event as one variant of a sealed class: the two variants without
 * data are singleton objects, and the other eleven are data classes with ULong epochs and
 * hex-string identifiers. Because the set is closed, a when that covers every variant needs no
 * else branch.
 */
package dev.ipf.marmotkit

sealed class GroupEventKindFfi {
    /**
     * A singleton, so every GroupCreated event is the same instance.
     */
    object GroupCreated : GroupEventKindFfi()
    data class EpochChanged(
        val from: ULong,
        val `to`: ULong,
    ) : GroupEventKindFfi() {
        /**
         * Empty companion object that companion extension functions can attach to.
         */
        companion object
    }
    data class MessageReceived(
        val senderIdHex: String,
        val epoch: ULong,
    ) : GroupEventKindFfi() {
        companion object
    }
    /**
     * decryptedPayloadRef is nullable, so readers must handle an invalidation that has no payload
     * reference.
     */
    data class AppMessageInvalidated(
        val messageIdHex: String,
        val epoch: ULong,
        val reason: String,
        val decryptedPayloadRef: String?,
    ) : GroupEventKindFfi() {
        companion object
    }
    data class CommitRolledBack(
        val invalidatedCommitIdHex: String,
    ) : GroupEventKindFfi() {
        companion object
    }
    data class PendingCommitRecovered(
        val recoveredEpoch: ULong,
    ) : GroupEventKindFfi() {
        companion object
    }
    data class ForkRecovered(
        val sourceEpoch: ULong,
        val recoveredEpoch: ULong,
        val invalidatedCommitIdHex: String,
    ) : GroupEventKindFfi() {
        companion object
    }
    data class GroupHydrationQuarantined(
        val reason: AppGroupHydrationQuarantineReasonFfi,
    ) : GroupEventKindFfi() {
        companion object
    }
    data class GroupHydrationRecovered(
        val recoveredEpoch: ULong,
    ) : GroupEventKindFfi() {
        companion object
    }
    object GroupUnrecoverable : GroupEventKindFfi()
    data class GroupStateInvalidated(
        val epoch: ULong,
        val invalidatedCommitIdHex: String,
        val reason: String,
    ) : GroupEventKindFfi() {
        companion object
    }
    /**
     * actorIdHex and originCommitIdHex may be null, while epoch and change are always present.
     */
    data class GroupStateChanged(
        val epoch: ULong,
        val actorIdHex: String?,
        val change: String,
        val originCommitIdHex: String?,
    ) : GroupEventKindFfi() {
        companion object
    }
    data class GroupJoined(
        val viaWelcomeHex: String,
        val welcomerIdHex: String?,
    ) : GroupEventKindFfi() {
        companion object
    }

    companion object
}
