package dev.ipf.marmotkit

/**
 * One change from a chat-list subscription: a row to insert or replace, or a row to remove, each
 * with what triggered it.
 */
sealed class ChatListSubscriptionUpdateFfi {
    /**
     * Carries the full row, with the trigger that caused it.
     */
    data class Row(
        val trigger: ChatListUpdateTriggerFfi,
        val row: ChatListRowFfi,
    ) : ChatListSubscriptionUpdateFfi() {
        companion object
    }

    /**
     * Names the removed row by groupIdHex alone; no row contents come with it.
     */
    data class RemoveRow(
        val trigger: ChatListUpdateTriggerFfi,
        val groupIdHex: String,
    ) : ChatListSubscriptionUpdateFfi() {
        companion object
    }

    companion object
}
