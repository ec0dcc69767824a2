/*
 * Moves an account relay-lists record across the buffer boundary as a Boolean, a list of missing
 * relay-list kinds, two string lists and two relay lists, in that fixed order. Each field goes
 * through its own converter, and the record's size is the sum of their sizes.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

public object FfiConverterTypeAccountRelayListsFfi: FfiConverterRustBuffer<AccountRelayListsFfi> {
    override fun read(buf: ByteBuffer): AccountRelayListsFfi {
        // Positional arguments: the two string lists and the two RelayListFfi values share types,
        // so only their order tells defaultRelays from bootstrapRelays and nip65 from inbox.
        return AccountRelayListsFfi(
            FfiConverterBoolean.read(buf),
            FfiConverterSequenceTypeMissingRelayListKindFfi.read(buf),
            FfiConverterSequenceString.read(buf),
            FfiConverterSequenceString.read(buf),
            FfiConverterTypeRelayListFfi.read(buf),
            FfiConverterTypeRelayListFfi.read(buf),
        )
    }

    override fun allocationSize(value: AccountRelayListsFfi): ULong = (
            FfiConverterBoolean.allocationSize(value.complete) +
            FfiConverterSequenceTypeMissingRelayListKindFfi.allocationSize(value.missing) +
            FfiConverterSequenceString.allocationSize(value.defaultRelays) +
            FfiConverterSequenceString.allocationSize(value.bootstrapRelays) +
            FfiConverterTypeRelayListFfi.allocationSize(value.nip65) +
            FfiConverterTypeRelayListFfi.allocationSize(value.inbox)
    )

    override fun write(value: AccountRelayListsFfi, buf: ByteBuffer) {
        FfiConverterBoolean.write(value.complete, buf)
        FfiConverterSequenceTypeMissingRelayListKindFfi.write(value.missing, buf)
        FfiConverterSequenceString.write(value.defaultRelays, buf)
        FfiConverterSequenceString.write(value.bootstrapRelays, buf)
        FfiConverterTypeRelayListFfi.write(value.nip65, buf)
        FfiConverterTypeRelayListFfi.write(value.inbox, buf)
    }
}
