/*
 * Encodes and decodes the eight MarmotEventFfi variants in a byte buffer. Each variant is a 4-byte
 * integer tag from 1 to 8 followed by its fields, with strings and nested records handled by their
 * own converters. read, allocationSize and write must agree: allocationSize gives the exact byte
 * count write produces, and read must take fields in the order write puts them. Any mismatch
 * shifts every later field and event in the buffer. A new variant needs a branch in all three,
 * under a tag no other variant uses.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterTypeMarmotEventFfi : FfiConverterRustBuffer<MarmotEventFfi> {
    /**
     * Reads the tag first, then exactly the fields for that variant. An unknown tag, such as 0 or
     * 9, throws instead of being skipped, because its field layout, and so where the next value
     * starts, is unknown.
     */
    override fun read(buf: ByteBuffer): MarmotEventFfi =
        when(buf.getInt()) {
            // Tag 1 is three strings, in the order write puts accountIdHex, accountLabel and
            // groupIdHex.
            1 -> MarmotEventFfi.GroupJoined(
                FfiConverterString.read(buf),
                FfiConverterString.read(buf),
                FfiConverterString.read(buf),
                )
            // Tag 2 has the same three-string layout as tag 1, so only the tag tells the two
            // variants apart.
            2 -> MarmotEventFfi.GroupStateUpdated(
                FfiConverterString.read(buf),
                FfiConverterString.read(buf),
                FfiConverterString.read(buf),
                )
            // Tags 3 and 4 each hold one nested record. Its converter takes as many bytes as its
            // own write produced, which leaves the buffer positioned at the next value.
            3 -> MarmotEventFfi.MessageReceived(
                FfiConverterTypeRuntimeMessageReceivedFfi.read(buf),
                )
            4 -> MarmotEventFfi.ProjectionUpdated(
                FfiConverterTypeRuntimeProjectionUpdateFfi.read(buf),
                )
            // Tag 5 is three strings and then the event kind, which must be read last to match
            // write.
            5 -> MarmotEventFfi.GroupEvent(
                FfiConverterString.read(buf),
                FfiConverterString.read(buf),
                FfiConverterString.read(buf),
                FfiConverterTypeGroupEventKindFfi.read(buf),
                )
            // Tag 6's third string is the error message, not a group id, although it sits in the
            // same place.
            6 -> MarmotEventFfi.AccountError(
                FfiConverterString.read(buf),
                FfiConverterString.read(buf),
                FfiConverterString.read(buf),
                )
            // Tag 7 has only two strings, so it is read with two calls, not three.
            7 -> MarmotEventFfi.AgentStreamActivity(
                FfiConverterString.read(buf),
                FfiConverterString.read(buf),
                )
            // Tag 8 has five strings, the most of any variant, in the order accountIdHex,
            // accountLabel, groupIdHex, messageIdHex, recipientHex.
            8 -> MarmotEventFfi.WelcomeDeliveryPending(
                FfiConverterString.read(buf),
                FfiConverterString.read(buf),
                FfiConverterString.read(buf),
                FfiConverterString.read(buf),
                FfiConverterString.read(buf),
                )
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }

    // Each variant needs 4 bytes for its discriminant plus the size of its fields.
    override fun allocationSize(value: MarmotEventFfi) = when(value) {
        is MarmotEventFfi.GroupJoined -> (
            4UL
            + FfiConverterString.allocationSize(value.`accountIdHex`)
            + FfiConverterString.allocationSize(value.`accountLabel`)
            + FfiConverterString.allocationSize(value.`groupIdHex`)
        )
        is MarmotEventFfi.GroupStateUpdated -> (
            4UL
            + FfiConverterString.allocationSize(value.`accountIdHex`)
            + FfiConverterString.allocationSize(value.`accountLabel`)
            + FfiConverterString.allocationSize(value.`groupIdHex`)
        )
        is MarmotEventFfi.MessageReceived -> (
            4UL
            + FfiConverterTypeRuntimeMessageReceivedFfi.allocationSize(value.`received`)
        )
        is MarmotEventFfi.ProjectionUpdated -> (
            4UL
            + FfiConverterTypeRuntimeProjectionUpdateFfi.allocationSize(value.`update`)
        )
        is MarmotEventFfi.GroupEvent -> (
            4UL
            + FfiConverterString.allocationSize(value.`accountIdHex`)
            + FfiConverterString.allocationSize(value.`accountLabel`)
            + FfiConverterString.allocationSize(value.`groupIdHex`)
            + FfiConverterTypeGroupEventKindFfi.allocationSize(value.`event`)
        )
        is MarmotEventFfi.AccountError -> (
            4UL
            + FfiConverterString.allocationSize(value.`accountIdHex`)
            + FfiConverterString.allocationSize(value.`accountLabel`)
            + FfiConverterString.allocationSize(value.`message`)
        )
        is MarmotEventFfi.AgentStreamActivity -> (
            4UL
            + FfiConverterString.allocationSize(value.`accountIdHex`)
            + FfiConverterString.allocationSize(value.`accountLabel`)
        )
        is MarmotEventFfi.WelcomeDeliveryPending -> (
            4UL
            + FfiConverterString.allocationSize(value.`accountIdHex`)
            + FfiConverterString.allocationSize(value.`accountLabel`)
            + FfiConverterString.allocationSize(value.`groupIdHex`)
            + FfiConverterString.allocationSize(value.`messageIdHex`)
            + FfiConverterString.allocationSize(value.`recipientHex`)
        )
    }

    /**
     * The tag numbers and field order here are the contract that read decodes. For example,
     * AgentStreamActivity writes 7 and then two strings, which takes the 4 bytes plus the two
     * string sizes that allocationSize reports.
     */
    override fun write(value: MarmotEventFfi, buf: ByteBuffer) {
        when(value) {
            is MarmotEventFfi.GroupJoined -> {
                buf.putInt(1)
                FfiConverterString.write(value.`accountIdHex`, buf)
                FfiConverterString.write(value.`accountLabel`, buf)
                FfiConverterString.write(value.`groupIdHex`, buf)
            }
            is MarmotEventFfi.GroupStateUpdated -> {
                buf.putInt(2)
                FfiConverterString.write(value.`accountIdHex`, buf)
                FfiConverterString.write(value.`accountLabel`, buf)
                FfiConverterString.write(value.`groupIdHex`, buf)
            }
            is MarmotEventFfi.MessageReceived -> {
                buf.putInt(3)
                FfiConverterTypeRuntimeMessageReceivedFfi.write(value.`received`, buf)
            }
            is MarmotEventFfi.ProjectionUpdated -> {
                buf.putInt(4)
                FfiConverterTypeRuntimeProjectionUpdateFfi.write(value.`update`, buf)
            }
            is MarmotEventFfi.GroupEvent -> {
                buf.putInt(5)
                FfiConverterString.write(value.`accountIdHex`, buf)
                FfiConverterString.write(value.`accountLabel`, buf)
                FfiConverterString.write(value.`groupIdHex`, buf)
                // The event kind goes after the three strings, because read expects it in that
                // place.
                FfiConverterTypeGroupEventKindFfi.write(value.`event`, buf)
            }
            is MarmotEventFfi.AccountError -> {
                buf.putInt(6)
                FfiConverterString.write(value.`accountIdHex`, buf)
                FfiConverterString.write(value.`accountLabel`, buf)
                FfiConverterString.write(value.`message`, buf)
            }
            is MarmotEventFfi.AgentStreamActivity -> {
                buf.putInt(7)
                FfiConverterString.write(value.`accountIdHex`, buf)
                FfiConverterString.write(value.`accountLabel`, buf)
            }
            is MarmotEventFfi.WelcomeDeliveryPending -> {
                buf.putInt(8)
                FfiConverterString.write(value.`accountIdHex`, buf)
                FfiConverterString.write(value.`accountLabel`, buf)
                FfiConverterString.write(value.`groupIdHex`, buf)
                FfiConverterString.write(value.`messageIdHex`, buf)
                // recipientHex is written last, so it is the final field read back for tag 8.
                FfiConverterString.write(value.`recipientHex`, buf)
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }
}
