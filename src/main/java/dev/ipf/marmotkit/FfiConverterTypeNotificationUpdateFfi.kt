/*
 * Serializes a NotificationUpdateFfi as seventeen fields laid end to end with no tags or names, so
 * the byte layout depends only on field order. Strings, optional strings, booleans and the
 * timestamp go through the shared primitive converters, and the trigger goes through its enum
 * converter. Sender and receiver each nest a NotificationUserFfi encoding. read, allocationSize
 * and write list the fields in the same sequence, and allocationSize sums the same per-field sizes
 * that write emits.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

public object FfiConverterTypeNotificationUpdateFfi: FfiConverterRustBuffer<NotificationUpdateFfi> {
    override fun read(buf: ByteBuffer): NotificationUpdateFfi {
        // Kotlin evaluates these named arguments in the order written, so each read takes the next
        // field from buf in the same order that write puts them.
        return NotificationUpdateFfi(
            notificationKey = FfiConverterString.read(buf),
            conversationKey = FfiConverterString.read(buf),
            trigger = FfiConverterTypeNotificationTriggerFfi.read(buf),
            accountRef = FfiConverterString.read(buf),
            accountIdHex = FfiConverterString.read(buf),
            groupIdHex = FfiConverterString.read(buf),
            groupName = FfiConverterOptionalString.read(buf),
            isDm = FfiConverterBoolean.read(buf),
            isMention = FfiConverterBoolean.read(buf),
            messageIdHex = FfiConverterOptionalString.read(buf),
            sender = FfiConverterTypeNotificationUserFfi.read(buf),
            receiver = FfiConverterTypeNotificationUserFfi.read(buf),
            previewText = FfiConverterOptionalString.read(buf),
            reactionEmoji = FfiConverterOptionalString.read(buf),
            reactedToPreview = FfiConverterOptionalString.read(buf),
            timestampMs = FfiConverterLong.read(buf),
            isFromSelf = FfiConverterBoolean.read(buf),
        )
    }

    /**
     * Each term matches one write call below, and a field left out here would under-count the
     * bytes that write produces.
     */
    override fun allocationSize(value: NotificationUpdateFfi) = (
            FfiConverterString.allocationSize(value.notificationKey)
            + FfiConverterString.allocationSize(value.conversationKey)
            + FfiConverterTypeNotificationTriggerFfi.allocationSize(value.trigger)
            + FfiConverterString.allocationSize(value.accountRef)
            + FfiConverterString.allocationSize(value.accountIdHex)
            + FfiConverterString.allocationSize(value.groupIdHex)
            + FfiConverterOptionalString.allocationSize(value.groupName)
            + FfiConverterBoolean.allocationSize(value.isDm)
            + FfiConverterBoolean.allocationSize(value.isMention)
            + FfiConverterOptionalString.allocationSize(value.messageIdHex)
            + FfiConverterTypeNotificationUserFfi.allocationSize(value.sender)
            + FfiConverterTypeNotificationUserFfi.allocationSize(value.receiver)
            + FfiConverterOptionalString.allocationSize(value.previewText)
            + FfiConverterOptionalString.allocationSize(value.reactionEmoji)
            + FfiConverterOptionalString.allocationSize(value.reactedToPreview)
            + FfiConverterLong.allocationSize(value.timestampMs)
            + FfiConverterBoolean.allocationSize(value.isFromSelf)
    )

    override fun write(value: NotificationUpdateFfi, buf: ByteBuffer) {
        FfiConverterString.write(value.notificationKey, buf)
        FfiConverterString.write(value.conversationKey, buf)
        // The trigger is written as its 4-byte enum code, its ordinal plus one.
        FfiConverterTypeNotificationTriggerFfi.write(value.trigger, buf)
        FfiConverterString.write(value.accountRef, buf)
        FfiConverterString.write(value.accountIdHex, buf)
        FfiConverterString.write(value.groupIdHex, buf)
        FfiConverterOptionalString.write(value.groupName, buf)
        FfiConverterBoolean.write(value.isDm, buf)
        FfiConverterBoolean.write(value.isMention, buf)
        FfiConverterOptionalString.write(value.messageIdHex, buf)
        // Sender and receiver are written back to back with the same converter, so swapping them
        // on one side only would exchange the two users after a round trip, with no error.
        FfiConverterTypeNotificationUserFfi.write(value.sender, buf)
        FfiConverterTypeNotificationUserFfi.write(value.receiver, buf)
        FfiConverterOptionalString.write(value.previewText, buf)
        FfiConverterOptionalString.write(value.reactionEmoji, buf)
        FfiConverterOptionalString.write(value.reactedToPreview, buf)
        // The millisecond timestamp comes after the three optional preview strings and before the
        // final isFromSelf flag, and read expects it in exactly that position.
        FfiConverterLong.write(value.timestampMs, buf)
        FfiConverterBoolean.write(value.isFromSelf, buf)
    }
}
