/*
 * Converts GroupEventKindFfi values to and from a ByteBuffer as a 4-byte integer tag from 1 to 13,
 * followed by that variant's fields in a fixed order. write emits the tag and then hands each
 * field to the matching string, optional-string, ULong or quarantine-reason converter. read
 * consumes the tag, picks the variant and reads the same fields back in the same order.
 * allocationSize adds up the bytes write will produce, so a buffer can be sized first. The three
 * methods share no state but must agree exactly on tag numbers and field order, or decoding
 * misaligns.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

public object FfiConverterTypeGroupEventKindFfi : FfiConverterRustBuffer<GroupEventKindFfi> {
    /**
     * Consumes the tag first and then only that variant's fields, leaving the buffer just past
     * this value so an enclosing converter can keep reading. Decoded fields are passed
     * positionally, so each read order must match both the constructor's parameter order and the
     * order write uses.
     */
    override fun read(buf: ByteBuffer): GroupEventKindFfi {
        return when (buf.getInt()) {
            // GroupCreated here and GroupUnrecoverable (tag 11) carry no fields, so only the
            // 4-byte tag is consumed for them.
            1 -> GroupEventKindFfi.GroupCreated
            2 -> GroupEventKindFfi.GroupJoined(
                FfiConverterString.read(buf),
                FfiConverterOptionalString.read(buf),
            )
            3 -> GroupEventKindFfi.MessageReceived(
                FfiConverterString.read(buf),
                FfiConverterULong.read(buf),
            )
            4 -> GroupEventKindFfi.AppMessageInvalidated(
                FfiConverterString.read(buf),
                FfiConverterULong.read(buf),
                FfiConverterString.read(buf),
                FfiConverterOptionalString.read(buf),
            )
            // Optional strings sit on either side of the required change string, so reordering
            // these reads without the matching writes shifts every later field.
            5 -> GroupEventKindFfi.GroupStateChanged(
                FfiConverterULong.read(buf),
                FfiConverterOptionalString.read(buf),
                FfiConverterString.read(buf),
                FfiConverterOptionalString.read(buf),
            )
            // The reason's byte length is whatever its own converter consumes, so nothing after
            // this variant depends on a fixed width.
            6 -> GroupEventKindFfi.GroupHydrationQuarantined(
                FfiConverterTypeAppGroupHydrationQuarantineReasonFfi.read(buf),
            )
            7 -> GroupEventKindFfi.EpochChanged(
                FfiConverterULong.read(buf),
                FfiConverterULong.read(buf),
            )
            8 -> GroupEventKindFfi.ForkRecovered(
                FfiConverterULong.read(buf),
                FfiConverterULong.read(buf),
                FfiConverterString.read(buf),
            )
            9 -> GroupEventKindFfi.CommitRolledBack(
                FfiConverterString.read(buf),
            )
            10 -> GroupEventKindFfi.GroupStateInvalidated(
                FfiConverterULong.read(buf),
                FfiConverterString.read(buf),
                FfiConverterString.read(buf),
            )
            11 -> GroupEventKindFfi.GroupUnrecoverable
            12 -> GroupEventKindFfi.PendingCommitRecovered(
                FfiConverterULong.read(buf),
            )
            13 -> GroupEventKindFfi.GroupHydrationRecovered(
                FfiConverterULong.read(buf),
            )
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    /**
     * Example: EpochChanged costs 4 for the tag plus two ULong sizes, while GroupCreated and
     * GroupUnrecoverable cost exactly 4. This must count the same fields write emits, or a buffer
     * sized from it is too small or left partly unused.
     */
    override fun allocationSize(value: GroupEventKindFfi): ULong {
        // 4 bytes for the variant tag plus the size of the variant's fields
        return 4uL + when(value) {
            is GroupEventKindFfi.GroupCreated -> 0uL
            is GroupEventKindFfi.GroupJoined -> (
                FfiConverterString.allocationSize(value.viaWelcomeHex) +
                FfiConverterOptionalString.allocationSize(value.welcomerIdHex)
            )
            is GroupEventKindFfi.MessageReceived -> (
                FfiConverterString.allocationSize(value.senderIdHex) +
                FfiConverterULong.allocationSize(value.epoch)
            )
            is GroupEventKindFfi.AppMessageInvalidated -> (
                FfiConverterString.allocationSize(value.messageIdHex) +
                FfiConverterULong.allocationSize(value.epoch) +
                FfiConverterString.allocationSize(value.reason) +
                FfiConverterOptionalString.allocationSize(value.decryptedPayloadRef)
            )
            is GroupEventKindFfi.GroupStateChanged -> (
                FfiConverterULong.allocationSize(value.epoch) +
                FfiConverterOptionalString.allocationSize(value.actorIdHex) +
                FfiConverterString.allocationSize(value.change) +
                FfiConverterOptionalString.allocationSize(value.originCommitIdHex)
            )
            is GroupEventKindFfi.GroupHydrationQuarantined -> (
                FfiConverterTypeAppGroupHydrationQuarantineReasonFfi.allocationSize(value.reason)
            )
            is GroupEventKindFfi.EpochChanged -> (
                FfiConverterULong.allocationSize(value.from) +
                FfiConverterULong.allocationSize(value.to)
            )
            is GroupEventKindFfi.ForkRecovered -> (
                FfiConverterULong.allocationSize(value.sourceEpoch) +
                FfiConverterULong.allocationSize(value.recoveredEpoch) +
                FfiConverterString.allocationSize(value.invalidatedCommitIdHex)
            )
            is GroupEventKindFfi.CommitRolledBack -> (
                FfiConverterString.allocationSize(value.invalidatedCommitIdHex)
            )
            is GroupEventKindFfi.GroupStateInvalidated -> (
                FfiConverterULong.allocationSize(value.epoch) +
                FfiConverterString.allocationSize(value.invalidatedCommitIdHex) +
                FfiConverterString.allocationSize(value.reason)
            )
            is GroupEventKindFfi.GroupUnrecoverable -> 0uL
            is GroupEventKindFfi.PendingCommitRecovered -> (
                FfiConverterULong.allocationSize(value.recoveredEpoch)
            )
            is GroupEventKindFfi.GroupHydrationRecovered -> (
                FfiConverterULong.allocationSize(value.recoveredEpoch)
            )
        }
    }

    /**
     * The tag numbers here must be the same ones read switches on. If the buffer has less room
     * than allocationSize reported, ByteBuffer throws BufferOverflowException partway through.
     */
    override fun write(value: GroupEventKindFfi, buf: ByteBuffer) {
        when(value) {
            is GroupEventKindFfi.GroupCreated -> {
                // No fields follow the tag, and the trailing Unit just gives this branch an
                // explicit value.
                buf.putInt(1)
                Unit
            }
            is GroupEventKindFfi.GroupJoined -> {
                buf.putInt(2)
                FfiConverterString.write(value.viaWelcomeHex, buf)
                FfiConverterOptionalString.write(value.welcomerIdHex, buf)
            }
            is GroupEventKindFfi.MessageReceived -> {
                buf.putInt(3)
                FfiConverterString.write(value.senderIdHex, buf)
                FfiConverterULong.write(value.epoch, buf)
            }
            is GroupEventKindFfi.AppMessageInvalidated -> {
                buf.putInt(4)
                FfiConverterString.write(value.messageIdHex, buf)
                FfiConverterULong.write(value.epoch, buf)
                FfiConverterString.write(value.reason, buf)
                FfiConverterOptionalString.write(value.decryptedPayloadRef, buf)
            }
            is GroupEventKindFfi.GroupStateChanged -> {
                buf.putInt(5)
                FfiConverterULong.write(value.epoch, buf)
                FfiConverterOptionalString.write(value.actorIdHex, buf)
                FfiConverterString.write(value.change, buf)
                FfiConverterOptionalString.write(value.originCommitIdHex, buf)
            }
            is GroupEventKindFfi.GroupHydrationQuarantined -> {
                buf.putInt(6)
                FfiConverterTypeAppGroupHydrationQuarantineReasonFfi.write(value.reason, buf)
            }
            is GroupEventKindFfi.EpochChanged -> {
                // from is written before to. Both are ULongs, so writing them the other way round
                // would still decode without error but silently swap the two epochs.
                buf.putInt(7)
                FfiConverterULong.write(value.from, buf)
                FfiConverterULong.write(value.to, buf)
            }
            is GroupEventKindFfi.ForkRecovered -> {
                // Source epoch precedes recovered epoch for the same reason: a swap between two
                // ULongs goes undetected when read.
                buf.putInt(8)
                FfiConverterULong.write(value.sourceEpoch, buf)
                FfiConverterULong.write(value.recoveredEpoch, buf)
                FfiConverterString.write(value.invalidatedCommitIdHex, buf)
            }
            is GroupEventKindFfi.CommitRolledBack -> {
                buf.putInt(9)
                FfiConverterString.write(value.invalidatedCommitIdHex, buf)
            }
            is GroupEventKindFfi.GroupStateInvalidated -> {
                buf.putInt(10)
                // Two strings follow the epoch, commit id then reason. Their order is not checked
                // on decode, so it must stay in step with read.
                FfiConverterULong.write(value.epoch, buf)
                FfiConverterString.write(value.invalidatedCommitIdHex, buf)
                FfiConverterString.write(value.reason, buf)
            }
            is GroupEventKindFfi.GroupUnrecoverable -> {
                buf.putInt(11)
                Unit
            }
            is GroupEventKindFfi.PendingCommitRecovered -> {
                buf.putInt(12)
                FfiConverterULong.write(value.recoveredEpoch, buf)
            }
            is GroupEventKindFfi.GroupHydrationRecovered -> {
                buf.putInt(13)
                FfiConverterULong.write(value.recoveredEpoch, buf)
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }


}
