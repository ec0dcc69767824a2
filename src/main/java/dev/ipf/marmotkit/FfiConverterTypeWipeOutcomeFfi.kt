/*
 * Serializes WipeOutcomeFfi as two UInt counts, two failure sequences and a LocalCleanupReportFfi.
 * Each field goes to its type's converter in the same order across read, allocationSize and write.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

object FfiConverterTypeWipeOutcomeFfi: FfiConverterRustBuffer<WipeOutcomeFfi> {
    override fun read(buf: ByteBuffer): WipeOutcomeFfi {
        // The fields alternate between a count and a failure list: groupsLeft with
        // groupLeaveFailures, then keyPackagesDeleted with keyPackageFailures, followed by
        // localCleanup.
        return WipeOutcomeFfi(
            FfiConverterUInt.read(buf),
            FfiConverterSequenceTypeGroupLeaveFailureFfi.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterSequenceTypeRelayFailureFfi.read(buf),
            FfiConverterTypeLocalCleanupReportFfi.read(buf),
        )
    }

    /**
     * Each term matches one write call below, so this sum equals the bytes that write emits.
     */
    override fun allocationSize(value: WipeOutcomeFfi) = (
            FfiConverterUInt.allocationSize(value.groupsLeft) +
            FfiConverterSequenceTypeGroupLeaveFailureFfi.allocationSize(value.groupLeaveFailures) +
            FfiConverterUInt.allocationSize(value.keyPackagesDeleted) +
            FfiConverterSequenceTypeRelayFailureFfi.allocationSize(value.keyPackageFailures) +
            FfiConverterTypeLocalCleanupReportFfi.allocationSize(value.localCleanup)
    )

    override fun write(value: WipeOutcomeFfi, buf: ByteBuffer) {
        FfiConverterUInt.write(value.groupsLeft, buf)
        FfiConverterSequenceTypeGroupLeaveFailureFfi.write(value.groupLeaveFailures, buf)
        FfiConverterUInt.write(value.keyPackagesDeleted, buf)
        FfiConverterSequenceTypeRelayFailureFfi.write(value.keyPackageFailures, buf)
        FfiConverterTypeLocalCleanupReportFfi.write(value.localCleanup, buf)
    }
}
