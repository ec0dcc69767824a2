/*
 * Converts lists of GroupPushTokenDebugEntryFfi to and from a flat byte form: a 4-byte element
 * count, then each element as encoded by FfiConverterTypeGroupPushTokenDebugEntryFfi. read and
 * write must walk the elements in the same order, and allocationSize must match the bytes that
 * write produces.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeGroupPushTokenDebugEntryFfi: FfiConverterRustBuffer<List<GroupPushTokenDebugEntryFfi>> {
    override fun read(buf: ByteBuffer): List<GroupPushTokenDebugEntryFfi> {
        // The count is read first, and a negative value makes the List constructor throw.
        val len = buf.getInt()
        return List<GroupPushTokenDebugEntryFfi>(len) {
            FfiConverterTypeGroupPushTokenDebugEntryFfi.read(buf)
        }
    }

    override fun lift(value: RustBuffer.ByValue): List<GroupPushTokenDebugEntryFfi> = super<FfiConverterRustBuffer>.lift(value)

    override fun lower(value: List<GroupPushTokenDebugEntryFfi>): RustBuffer.ByValue = super<FfiConverterRustBuffer>.lower(value)

    // Four bytes for the length prefix plus the size of every item.
    override fun allocationSize(value: List<GroupPushTokenDebugEntryFfi>) = (
        Int.SIZE_BYTES.toULong() + value.sumOf { FfiConverterTypeGroupPushTokenDebugEntryFfi.allocationSize(it) }
    )

    override fun write(value: List<GroupPushTokenDebugEntryFfi>, buf: ByteBuffer) {
        // An empty list writes only this count, so it takes up four bytes.
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeGroupPushTokenDebugEntryFfi.write(it, buf)
        }
    }

    override fun lowerIntoRustBuffer(value: List<GroupPushTokenDebugEntryFfi>): RustBuffer.ByValue =
        super.lowerIntoRustBuffer(value)

    override fun liftFromRustBuffer(rbuf: RustBuffer.ByValue): List<GroupPushTokenDebugEntryFfi> =
        super.liftFromRustBuffer(rbuf)
}
