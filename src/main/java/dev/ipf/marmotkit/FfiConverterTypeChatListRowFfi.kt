/*
 * Converts ChatListRowFfi, one chat-list row, to and from the buffer as seventeen fields in a
 * fixed order. The avatar and last-message preview are nested through optional converters for
 * their own types, and selfMembership goes through its own converter. allocationSize reports the
 * bytes write will need. Write and read must visit the fields in the same sequence, because the
 * buffer carries no field names and any mismatch shifts every field that follows.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

public object FfiConverterTypeChatListRowFfi: FfiConverterRustBuffer<ChatListRowFfi> {
    /**
     * Several neighbouring fields share a type: archived and pendingConfirmation, title and
     * groupName, and the two optional message-ID strings. An ordering slip among them decodes
     * without error but assigns values to the wrong properties.
     */
    override fun read(buf: ByteBuffer): ChatListRowFfi {
        return ChatListRowFfi(
            FfiConverterString.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalTypeChatListAvatarFfi.read(buf),
            FfiConverterOptionalTypeChatListMessagePreviewFfi.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalULong.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterTypeSelfMembershipFfi.read(buf),
        )
    }

    /**
     * Covers all seventeen fields, matching the calls in write. A field added to the record must
     * be added here too, or the reported size falls short of what write puts in the buffer.
     */
    override fun allocationSize(value: ChatListRowFfi) = (
            FfiConverterString.allocationSize(value.`groupIdHex`)
            + FfiConverterBoolean.allocationSize(value.`archived`)
            + FfiConverterBoolean.allocationSize(value.`pendingConfirmation`)
            + FfiConverterString.allocationSize(value.`title`)
            + FfiConverterString.allocationSize(value.`groupName`)
            + FfiConverterOptionalString.allocationSize(value.`avatarUrl`)
            + FfiConverterOptionalTypeChatListAvatarFfi.allocationSize(value.`avatar`)
            + FfiConverterOptionalTypeChatListMessagePreviewFfi.allocationSize(value.`lastMessage`)
            + FfiConverterULong.allocationSize(value.`unreadCount`)
            + FfiConverterBoolean.allocationSize(value.`hasUnread`)
            + FfiConverterULong.allocationSize(value.`unreadMentionCount`)
            + FfiConverterBoolean.allocationSize(value.`unreadMention`)
            + FfiConverterOptionalString.allocationSize(value.`firstUnreadMessageIdHex`)
            + FfiConverterOptionalString.allocationSize(value.`lastReadMessageIdHex`)
            + FfiConverterOptionalULong.allocationSize(value.`lastReadTimelineAt`)
            + FfiConverterULong.allocationSize(value.`updatedAt`)
            + FfiConverterTypeSelfMembershipFfi.allocationSize(value.`selfMembership`)
    )

    /**
     * Each count and its flag are separate fields, unreadCount with hasUnread and
     * unreadMentionCount with unreadMention. Each is written as given, and nothing here keeps a
     * count and its flag consistent.
     */
    override fun write(value: ChatListRowFfi, buf: ByteBuffer) {
            FfiConverterString.write(value.`groupIdHex`, buf)
            FfiConverterBoolean.write(value.`archived`, buf)
            FfiConverterBoolean.write(value.`pendingConfirmation`, buf)
            FfiConverterString.write(value.`title`, buf)
            FfiConverterString.write(value.`groupName`, buf)
            FfiConverterOptionalString.write(value.`avatarUrl`, buf)
            // avatar and lastMessage are passed to their optional converters even when null, so
            // each keeps its slot in the sequence.
            FfiConverterOptionalTypeChatListAvatarFfi.write(value.`avatar`, buf)
            FfiConverterOptionalTypeChatListMessagePreviewFfi.write(value.`lastMessage`, buf)
            FfiConverterULong.write(value.`unreadCount`, buf)
            FfiConverterBoolean.write(value.`hasUnread`, buf)
            FfiConverterULong.write(value.`unreadMentionCount`, buf)
            FfiConverterBoolean.write(value.`unreadMention`, buf)
            FfiConverterOptionalString.write(value.`firstUnreadMessageIdHex`, buf)
            FfiConverterOptionalString.write(value.`lastReadMessageIdHex`, buf)
            // lastReadTimelineAt may be absent, unlike updatedAt, so it uses the optional ULong
            // converter while updatedAt is always written as a plain ULong.
            FfiConverterOptionalULong.write(value.`lastReadTimelineAt`, buf)
            FfiConverterULong.write(value.`updatedAt`, buf)
            FfiConverterTypeSelfMembershipFfi.write(value.`selfMembership`, buf)
    }
}
