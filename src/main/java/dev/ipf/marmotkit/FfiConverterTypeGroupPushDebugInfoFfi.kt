/*
 * Converts push debug info for a group. It holds four unsigned counters, an optional last-update
 * time in milliseconds, the local registration record and a list of per-token entries. The three
 * methods must keep this field order because the buffer carries only values.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

public object FfiConverterTypeGroupPushDebugInfoFfi: FfiConverterRustBuffer<GroupPushDebugInfoFfi> {
    override fun read(buf: ByteBuffer): GroupPushDebugInfoFfi {
        // The four counters share one type, so a reorder would pass type checks; it would simply
        // report, for example, the stale count as the active count.
        return GroupPushDebugInfoFfi(
            FfiConverterUInt.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterOptionalLong.read(buf),
            FfiConverterTypeLocalPushRegistrationDebugFfi.read(buf),
            FfiConverterSequenceTypeGroupPushTokenDebugEntryFfi.read(buf),
        )
    }

    override fun allocationSize(value: GroupPushDebugInfoFfi): ULong = (
            FfiConverterUInt.allocationSize(value.totalTokenCount) +
            FfiConverterUInt.allocationSize(value.activeTokenCount) +
            FfiConverterUInt.allocationSize(value.staleTokenCount) +
            FfiConverterUInt.allocationSize(value.missingRelayHintCount) +
            FfiConverterOptionalLong.allocationSize(value.lastTokenListUpdatedAtMs) +
            FfiConverterTypeLocalPushRegistrationDebugFfi.allocationSize(value.localRegistration) +
            FfiConverterSequenceTypeGroupPushTokenDebugEntryFfi.allocationSize(value.tokens)
    )

    override fun write(value: GroupPushDebugInfoFfi, buf: ByteBuffer) {
            FfiConverterUInt.write(value.totalTokenCount, buf)
            FfiConverterUInt.write(value.activeTokenCount, buf)
            FfiConverterUInt.write(value.staleTokenCount, buf)
            FfiConverterUInt.write(value.missingRelayHintCount, buf)
            // A null time is still written through the optional converter rather than skipped,
            // which keeps the two following fields aligned.
            FfiConverterOptionalLong.write(value.lastTokenListUpdatedAtMs, buf)
            FfiConverterTypeLocalPushRegistrationDebugFfi.write(value.localRegistration, buf)
            FfiConverterSequenceTypeGroupPushTokenDebugEntryFfi.write(value.tokens, buf)
    }
}
