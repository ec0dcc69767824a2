/*
 * Maps SelfMembershipFfi to a four-byte int holding its ordinal plus one, and maps that int back.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

object FfiConverterTypeSelfMembershipFfi : FfiConverterRustBuffer<SelfMembershipFfi> {
    override fun read(buf: ByteBuffer) = try {
        // A stored 2 yields entries[1]. A stored 0, or a value above the entry count, falls out of
        // range and is rethrown as a RuntimeException.
        SelfMembershipFfi.entries[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: SelfMembershipFfi) = 4UL

    override fun write(value: SelfMembershipFfi, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
