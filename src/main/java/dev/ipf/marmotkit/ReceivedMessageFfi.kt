package dev.ipf.marmotkit

/**
 * A decrypted group message.
 *
 * Opaque identifiers are flattened to their hex string representations.
 *
 * @property messageIdHex The Nostr event ID of the underlying MLS message,
 *   lowercase hex.
 * @property groupIdHex The MLS `GroupId`, lowercase hex.
 * @property sender The sender's nostr pubkey, lowercase hex.
 * @property senderDisplayName Best-effort display name of the sender.
 *   **Do not treat as authenticated** — use [sender] as the trusted
 *   identity key. `null` if none was given.
 * @property plaintext The decrypted rumor content.
 * @property contentTokens Markdown tokens for [plaintext].
 * @property kind The rumour kind.
 * @property tags The tags carried by the rumor.
 * @property recordedAt The time the message was recorded.
 */
public data class ReceivedMessageFfi(
    var messageIdHex: String,
    var groupIdHex: String,
    var sender: String,
    var senderDisplayName: String?,
    var plaintext: String,
    var contentTokens: MarkdownDocumentFfi,
    var kind: kotlin.ULong,
    var tags: List<MessageTagFfi>,
    var recordedAt: kotlin.ULong,
) {
    /**
     * Left empty so companion extension functions can be attached to this type from elsewhere.
     * Fields are mutable vars, so a copy shared across threads can change under a reader; kind and
     * recordedAt are unsigned 64-bit and cannot hold negatives.
     */
    companion object
}
