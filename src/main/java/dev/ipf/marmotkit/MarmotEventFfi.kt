/*
 * Defines the closed set of events, each a data class of hex ids and an account label or a wrapped
 * runtime value, so a `when` over them can be exhaustive without an else branch.
 */
package dev.ipf.marmotkit

sealed class MarmotEventFfi {
    data class GroupEvent(
        val accountIdHex: String,
        val accountLabel: String,
        val groupIdHex: String,
        val event: GroupEventKindFfi,
    ) : MarmotEventFfi() {
        /**
         * An empty companion object gives each variant a receiver for extension functions declared
         * elsewhere, such as `GroupJoined.Companion.from(...)`.
         */
        companion object
    }

    /**
     * Unlike the flat variants, this one and ProjectionUpdated wrap a single runtime value.
     */
    data class MessageReceived(
        val received: RuntimeMessageReceivedFfi,
    ) : MarmotEventFfi() {
        companion object
    }

    data class ProjectionUpdated(
        val update: RuntimeProjectionUpdateFfi,
    ) : MarmotEventFfi() {
        companion object
    }

    /**
     * Only variant that identifies a message and a recipient.
     */
    data class WelcomeDeliveryPending(
        val accountIdHex: String,
        val accountLabel: String,
        val groupIdHex: String,
        val messageIdHex: String,
        val recipientHex: String,
    ) : MarmotEventFfi() {
        companion object
    }

    data class GroupJoined(
        val accountIdHex: String,
        val accountLabel: String,
        val groupIdHex: String,
    ) : MarmotEventFfi() {
        companion object
    }

    data class GroupStateUpdated(
        val accountIdHex: String,
        val accountLabel: String,
        val groupIdHex: String,
    ) : MarmotEventFfi() {
        companion object
    }

    /**
     * Carries no group id, so it is scoped to an account, like AccountError.
     */
    data class AgentStreamActivity(
        val accountIdHex: String,
        val accountLabel: String,
    ) : MarmotEventFfi() {
        companion object
    }

    data class AccountError(
        val accountIdHex: String,
        val accountLabel: String,
        val message: String,
    ) : MarmotEventFfi() {
        companion object
    }
}
