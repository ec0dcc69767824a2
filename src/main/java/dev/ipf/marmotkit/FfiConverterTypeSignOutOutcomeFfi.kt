/*
 * Serializes SignOutOutcomeFfi as three fields in a fixed order: an unsigned int, a list of
 * RelayFailureFfi values and a LocalCleanupReportFfi. Each field is handled by its own converter.
 * read consumes the fields in the order write produces them, and allocationSize adds their sizes
 * so one buffer can hold the whole record.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

object FfiConverterTypeSignOutOutcomeFfi: FfiConverterRustBuffer<SignOutOutcomeFfi> {
    override fun read(buf: ByteBuffer): SignOutOutcomeFfi {
        return SignOutOutcomeFfi(
            FfiConverterUInt.read(buf),
            FfiConverterSequenceTypeRelayFailureFfi.read(buf),
            FfiConverterTypeLocalCleanupReportFfi.read(buf),
        )
    }

    override fun allocationSize(value: SignOutOutcomeFfi) = (
            FfiConverterUInt.allocationSize(value.`keyPackagesDeleted`) +
            FfiConverterSequenceTypeRelayFailureFfi.allocationSize(value.`keyPackageFailures`) +
            FfiConverterTypeLocalCleanupReportFfi.allocationSize(value.`localCleanup`)
    )

    override fun write(value: SignOutOutcomeFfi, buf: ByteBuffer) {
            FfiConverterUInt.write(value.`keyPackagesDeleted`, buf)
            FfiConverterSequenceTypeRelayFailureFfi.write(value.`keyPackageFailures`, buf)
            FfiConverterTypeLocalCleanupReportFfi.write(value.`localCleanup`, buf)
    }
}
