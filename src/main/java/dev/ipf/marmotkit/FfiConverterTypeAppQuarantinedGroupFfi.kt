/*
 * Reads and writes an AppQuarantinedGroupFfi as a group id string followed by its quarantine
 * reason, each through its own converter. Read and write must keep this two-field order for the
 * buffer to decode.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

public object FfiConverterTypeAppQuarantinedGroupFfi : FfiConverterRustBuffer<AppQuarantinedGroupFfi> {
    override fun read(buf: ByteBuffer): AppQuarantinedGroupFfi {
        return AppQuarantinedGroupFfi(
            groupIdHex = FfiConverterString.read(buf),
            reason = FfiConverterTypeAppGroupHydrationQuarantineReasonFfi.read(buf),
        )
    }

    /**
     * The total size is the sum of the two fields' sizes.
     */
    override fun allocationSize(value: AppQuarantinedGroupFfi) = (
            FfiConverterString.allocationSize(value.groupIdHex) +
            FfiConverterTypeAppGroupHydrationQuarantineReasonFfi.allocationSize(value.reason)
    )

    override fun write(value: AppQuarantinedGroupFfi, buf: ByteBuffer) {
            FfiConverterString.write(value.groupIdHex, buf)
            FfiConverterTypeAppGroupHydrationQuarantineReasonFfi.write(value.reason, buf)
    }
}
