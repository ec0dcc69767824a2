/*
 * Encodes one push token entry of the group debug list. The fields are member id, leaf index,
 * platform, token fingerprint, server public key, four booleans and an update time in
 * milliseconds. read, allocationSize and write visit these ten fields in the one order that
 * defines the layout.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

public object FfiConverterTypeGroupPushTokenDebugEntryFfi: FfiConverterRustBuffer<GroupPushTokenDebugEntryFfi> {
    override fun read(buf: ByteBuffer): GroupPushTokenDebugEntryFfi {
        // Strings and booleans sit in runs of the same type, so the constructor's parameter order
        // alone ties each value to its field. Swapping activeLeaf and memberMatchesActiveLeaf in
        // only one method still compiles but mislabels both flags.
        return GroupPushTokenDebugEntryFfi(
            FfiConverterString.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterTypePushPlatformFfi.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterLong.read(buf),
        )
    }

    /**
     * The size changes with the lengths of the three strings and whatever the platform converter
     * needs. The remaining fields have fixed types, so their converters give the same size for
     * every entry.
     */
    override fun allocationSize(value: GroupPushTokenDebugEntryFfi): ULong = (
            FfiConverterString.allocationSize(value.memberIdHex) +
            FfiConverterUInt.allocationSize(value.leafIndex) +
            FfiConverterTypePushPlatformFfi.allocationSize(value.platform) +
            FfiConverterString.allocationSize(value.tokenFingerprint) +
            FfiConverterString.allocationSize(value.serverPubkeyHex) +
            FfiConverterBoolean.allocationSize(value.hasRelayHint) +
            FfiConverterBoolean.allocationSize(value.activeLeaf) +
            FfiConverterBoolean.allocationSize(value.memberMatchesActiveLeaf) +
            FfiConverterBoolean.allocationSize(value.isLocalMember) +
            FfiConverterLong.allocationSize(value.updatedAtMs)
    )

    override fun write(value: GroupPushTokenDebugEntryFfi, buf: ByteBuffer) {
            FfiConverterString.write(value.memberIdHex, buf)
            FfiConverterUInt.write(value.leafIndex, buf)
            FfiConverterTypePushPlatformFfi.write(value.platform, buf)
            FfiConverterString.write(value.tokenFingerprint, buf)
            FfiConverterString.write(value.serverPubkeyHex, buf)
            FfiConverterBoolean.write(value.hasRelayHint, buf)
            FfiConverterBoolean.write(value.activeLeaf, buf)
            FfiConverterBoolean.write(value.memberMatchesActiveLeaf, buf)
            FfiConverterBoolean.write(value.isLocalMember, buf)
            // updatedAtMs is a required Long, unlike the optional time in the group summary, so
            // every entry carries a value here.
            FfiConverterLong.write(value.updatedAtMs, buf)
    }
}
