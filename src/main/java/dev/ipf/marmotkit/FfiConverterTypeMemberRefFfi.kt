/*
 * Moves MemberRefFfi through a ByteBuffer as three strings: memberRef, accountIdHex, npub. Because
 * all three share one type, read, write and allocationSize must keep the same order; a mismatch
 * would still compile but would place each value in the wrong field.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

public object FfiConverterTypeMemberRefFfi : FfiConverterRustBuffer<MemberRefFfi> {
    override fun read(buf: ByteBuffer): MemberRefFfi {
        return MemberRefFfi(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
        )
    }

    override fun allocationSize(value: MemberRefFfi) = (
            FfiConverterString.allocationSize(value.`memberRef`) +
            FfiConverterString.allocationSize(value.`accountIdHex`) +
            FfiConverterString.allocationSize(value.`npub`)
    )

    override fun write(value: MemberRefFfi, buf: ByteBuffer) {
            FfiConverterString.write(value.`memberRef`, buf)
            FfiConverterString.write(value.`accountIdHex`, buf)
            FfiConverterString.write(value.`npub`, buf)
    }
}
