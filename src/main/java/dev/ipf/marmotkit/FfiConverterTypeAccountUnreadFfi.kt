/*
 * Encodes an AccountUnreadFfi as accountIdHex in FfiConverterString's encoding, followed by
 * unreadCount as 8 big-endian bytes. allocationSize is therefore the string's size plus 8, and
 * read must consume the two in this order.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

public object FfiConverterTypeAccountUnreadFfi : FfiConverterRustBuffer<AccountUnreadFfi> {
    override fun read(buf: ByteBuffer): AccountUnreadFfi {
        return AccountUnreadFfi(
            FfiConverterString.read(buf),
            FfiConverterULong.read(buf),
        )
    }

    override fun allocationSize(value: AccountUnreadFfi): ULong = (
        FfiConverterString.allocationSize(value.accountIdHex) +
        FfiConverterULong.allocationSize(value.unreadCount)
    )

    override fun write(value: AccountUnreadFfi, buf: ByteBuffer) {
        FfiConverterString.write(value.accountIdHex, buf)
        FfiConverterULong.write(value.unreadCount, buf)
    }
}
