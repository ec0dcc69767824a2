/*
 * Encodes an AccountSummaryFfi as accountIdHex then label, both in FfiConverterString's encoding.
 * read passes them to the constructor positionally in that same order, and allocationSize is the
 * sum of the two string sizes.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

public object FfiConverterTypeAccountSummaryFfi : FfiConverterRustBuffer<AccountSummaryFfi> {
    override fun read(buf: ByteBuffer): AccountSummaryFfi {
        return AccountSummaryFfi(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
        )
    }

    override fun allocationSize(value: AccountSummaryFfi): ULong = (
        FfiConverterString.allocationSize(value.accountIdHex) +
        FfiConverterString.allocationSize(value.label)
    )

    override fun write(value: AccountSummaryFfi, buf: ByteBuffer) {
        FfiConverterString.write(value.accountIdHex, buf)
        FfiConverterString.write(value.label, buf)
    }
}
