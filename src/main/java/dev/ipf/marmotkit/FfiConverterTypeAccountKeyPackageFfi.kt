/*
 * Flattens an account key package record into a buffer field by field, using one converter per
 * field: optional and plain strings, two ULong values, a list of strings and two Booleans.
 * allocationSize adds up each field's size so the caller can reserve space before write, and read
 * must consume fields in the same sequence that write emits them.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

public object FfiConverterTypeAccountKeyPackageFfi: FfiConverterRustBuffer<AccountKeyPackageFfi> {
    override fun read(buf: ByteBuffer): AccountKeyPackageFfi {
        // Arguments are positional, so their order must match both the constructor parameters and
        // the write order below; swapping two string reads would silently mix up fields of the
        // same type.
        return AccountKeyPackageFfi(
            FfiConverterOptionalString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterSequenceString.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
        )
    }

    override fun allocationSize(value: AccountKeyPackageFfi): ULong = (
            FfiConverterOptionalString.allocationSize(value.accountRef) +
            FfiConverterString.allocationSize(value.accountIdHex) +
            FfiConverterString.allocationSize(value.keyPackageId) +
            FfiConverterString.allocationSize(value.keyPackageRefHex) +
            FfiConverterString.allocationSize(value.eventIdHex) +
            FfiConverterULong.allocationSize(value.publishedAt) +
            FfiConverterULong.allocationSize(value.keyPackageBytes) +
            FfiConverterSequenceString.allocationSize(value.sourceRelays) +
            FfiConverterBoolean.allocationSize(value.local) +
            FfiConverterBoolean.allocationSize(value.relay)
    )

    /**
     * Reordering these calls without changing read in step breaks decoding.
     */
    override fun write(value: AccountKeyPackageFfi, buf: ByteBuffer) {
        FfiConverterOptionalString.write(value.accountRef, buf)
        FfiConverterString.write(value.accountIdHex, buf)
        FfiConverterString.write(value.keyPackageId, buf)
        FfiConverterString.write(value.keyPackageRefHex, buf)
        FfiConverterString.write(value.eventIdHex, buf)
        FfiConverterULong.write(value.publishedAt, buf)
        FfiConverterULong.write(value.keyPackageBytes, buf)
        FfiConverterSequenceString.write(value.sourceRelays, buf)
        FfiConverterBoolean.write(value.local, buf)
        FfiConverterBoolean.write(value.relay, buf)
    }
}
