package dev.ipf.marmotkit

import java.nio.ByteBuffer

object FfiConverterTypeChatListSubscriptionUpdateFfi : FfiConverterRustBuffer<ChatListSubscriptionUpdateFfi> {
    /**
     * Tags are 1-based: 1 is Row and 2 is RemoveRow. Any other tag, including 0, throws rather
     * than guessing a variant.
     */
    override fun read(buf: ByteBuffer): ChatListSubscriptionUpdateFfi =
        when (buf.getInt()) {
            1 ->
                ChatListSubscriptionUpdateFfi.Row(
                    FfiConverterTypeChatListUpdateTriggerFfi.read(buf),
                    FfiConverterTypeChatListRowFfi.read(buf),
                )
            2 ->
                ChatListSubscriptionUpdateFfi.RemoveRow(
                    FfiConverterTypeChatListUpdateTriggerFfi.read(buf),
                    FfiConverterString.read(buf),
                )
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }

    /**
     * For example, a RemoveRow needs 4 tag bytes, plus 4 trigger bytes, plus the encoded size of
     * the string.
     */
    override fun allocationSize(value: ChatListSubscriptionUpdateFfi) =
        when (value) {
            is ChatListSubscriptionUpdateFfi.Row -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL +
                    FfiConverterTypeChatListUpdateTriggerFfi.allocationSize(value.trigger) +
                    FfiConverterTypeChatListRowFfi.allocationSize(value.row)
            )
            is ChatListSubscriptionUpdateFfi.RemoveRow -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL +
                    FfiConverterTypeChatListUpdateTriggerFfi.allocationSize(value.trigger) +
                    FfiConverterString.allocationSize(value.groupIdHex)
            )
        }

    override fun write(
        value: ChatListSubscriptionUpdateFfi,
        buf: ByteBuffer,
    ) {
        when (value) {
            is ChatListSubscriptionUpdateFfi.Row -> {
                // This tag must match the one read maps back to Row, or decoding picks the wrong
                // variant.
                buf.putInt(1)
                // Fields must be written in the order read consumes them: the trigger first, then
                // the row.
                FfiConverterTypeChatListUpdateTriggerFfi.write(value.trigger, buf)
                FfiConverterTypeChatListRowFfi.write(value.row, buf)
                Unit
            }
            is ChatListSubscriptionUpdateFfi.RemoveRow -> {
                buf.putInt(2)
                // As for Row, the trigger comes before the group id; swapping them misaligns every
                // later read.
                FfiConverterTypeChatListUpdateTriggerFfi.write(value.trigger, buf)
                FfiConverterString.write(value.groupIdHex, buf)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }
}
