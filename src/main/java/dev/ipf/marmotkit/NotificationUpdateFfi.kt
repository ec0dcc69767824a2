/*
 * Holds one notification update: its keys, trigger, owning account and group, sender and receiver
 * users, optional preview and reaction texts, and a millisecond timestamp.
 */
package dev.ipf.marmotkit

/**
 * Data-class equality and hashing cover all seventeen properties, including both nested user
 * values.
 */
public data class NotificationUpdateFfi (
    public var notificationKey: kotlin.String,
    public var conversationKey: kotlin.String,
    public var trigger: NotificationTriggerFfi,
    public var accountRef: kotlin.String,
    public var accountIdHex: kotlin.String,
    public var groupIdHex: kotlin.String,
    public var groupName: kotlin.String?,
    public var isDm: kotlin.Boolean,
    public var isMention: kotlin.Boolean,
    public var messageIdHex: kotlin.String?,
    public var sender: NotificationUserFfi,
    public var receiver: NotificationUserFfi,
    public var previewText: kotlin.String?,
    public var reactionEmoji: kotlin.String?,
    public var reactedToPreview: kotlin.String?,
    public var timestampMs: kotlin.Long,
    public var isFromSelf: kotlin.Boolean
) {
    public companion object
}
