package dev.ipf.marmotkit

import java.nio.ByteBuffer

/**
 * Converts MarmotKitException to and from a buffer. Each value is a 4-byte variant tag followed by
 * that variant's fields in a fixed order. The tag numbers, field order and field sizes must stay
 * the same across read, allocationSize and write. Otherwise a value can decode as a different
 * variant, or its strings can be read from the wrong offsets.
 */
public object FfiConverterTypeMarmotKitError : FfiConverterRustBuffer<MarmotKitException> {
    /**
     * Reads the tag first, then exactly the fields that variant carries. A tag outside 1..26
     * throws RuntimeException after getInt has consumed the 4 tag bytes and before any field is
     * read.
     */
    override fun read(buf: ByteBuffer): MarmotKitException =
        when (buf.getInt()) {
        1 ->
            MarmotKitException.DuplicateIdentity(
            FfiConverterString.read(buf),
            )
        2 ->
            MarmotKitException.UnknownAccount(
            FfiConverterString.read(buf),
            )
        3 ->
            MarmotKitException.UnknownGroup(
            FfiConverterString.read(buf),
            )
        4 ->
            MarmotKitException.InvalidHex(
            FfiConverterString.read(buf),
            )
        5 ->
            MarmotKitException.InvalidIdentity(
            FfiConverterString.read(buf),
            )
        6 ->
            MarmotKitException.InvalidKeyPackageEvent(
            FfiConverterString.read(buf),
            )
        7 ->
            MarmotKitException.MissingKeyPackage(
            FfiConverterString.read(buf),
            )
        8 ->
            MarmotKitException.Publish(
            FfiConverterString.read(buf),
            )
        // Variants with no fields (tags 9, 10, 20, 24 and 25) take up only the 4-byte tag, and
        // nothing is read after it.
        9 ->
            MarmotKitException.TransportClosed(
            )
        10 ->
            MarmotKitException.RuntimeStopping(
            )
        11 ->
            MarmotKitException.NotGroupAdmin(
            FfiConverterString.read(buf),
            )
        12 ->
            MarmotKitException.AdminCannotSelfRemove(
            FfiConverterString.read(buf),
            )
        13 ->
            MarmotKitException.WouldRemoveLastAdmin(
            FfiConverterString.read(buf),
            )
        // Two strings follow this tag: the group id first, then the member id. Both are strings,
        // so reading them in the other order would not fail; it would swap the two values without
        // any error. The same holds for tags 15 and 16.
        14 ->
            MarmotKitException.MemberNotInGroup(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            )
        15 ->
            MarmotKitException.AlreadyAdmin(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            )
        16 ->
            MarmotKitException.NotAdmin(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            )
        17 ->
            MarmotKitException.StorageBusy(
            FfiConverterString.read(buf),
            )
        18 ->
            MarmotKitException.SecretNotFound(
            FfiConverterString.read(buf),
            )
        19 ->
            MarmotKitException.KeystoreUnavailable(
            FfiConverterString.read(buf),
            )
        20 ->
            MarmotKitException.EmptyPassphrase(
            )
        21 ->
            MarmotKitException.EncryptionFailed(
            FfiConverterString.read(buf),
            )
        22 ->
            MarmotKitException.Io(
            FfiConverterString.read(buf),
            )
        23 ->
            MarmotKitException.ExternalSignerUnavailable(
            FfiConverterString.read(buf),
            )
        24 ->
            MarmotKitException.ExternalSignerMismatch(
            )
        25 ->
            MarmotKitException.ExternalSignerRejected(
            )
        26 ->
            MarmotKitException.Runtime(
            FfiConverterString.read(buf),
            )
        else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
    }

    /**
     * Must equal the number of bytes write emits for the same value. Writing into a buffer sized
     * from a smaller result would throw BufferOverflowException. For example, TransportClosed
     * needs 4 bytes, and MemberNotInGroup needs 4 plus the sizes of its two strings.
     */
    override fun allocationSize(value: MarmotKitException) = when(value) {
        is MarmotKitException.DuplicateIdentity -> (
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            4UL
            + FfiConverterString.allocationSize(value.account)
        )
        is MarmotKitException.UnknownAccount -> (
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            4UL
            + FfiConverterString.allocationSize(value.accountRef)
        )
        is MarmotKitException.UnknownGroup -> (
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            4UL
            + FfiConverterString.allocationSize(value.groupIdHex)
        )
        is MarmotKitException.InvalidHex -> (
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            4UL
            + FfiConverterString.allocationSize(value.details)
        )
        is MarmotKitException.InvalidIdentity -> (
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            4UL
            + FfiConverterString.allocationSize(value.details)
        )
        is MarmotKitException.InvalidKeyPackageEvent -> (
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            4UL
            + FfiConverterString.allocationSize(value.details)
        )
        is MarmotKitException.MissingKeyPackage -> (
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            4UL
            + FfiConverterString.allocationSize(value.account)
        )
        is MarmotKitException.Publish -> (
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            4UL
            + FfiConverterString.allocationSize(value.details)
        )
        is MarmotKitException.TransportClosed -> (
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            4UL
        )
        is MarmotKitException.RuntimeStopping -> (
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            4UL
        )
        is MarmotKitException.NotGroupAdmin -> (
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            4UL
            + FfiConverterString.allocationSize(value.groupIdHex)
        )
        is MarmotKitException.AdminCannotSelfRemove -> (
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            4UL
            + FfiConverterString.allocationSize(value.groupIdHex)
        )
        is MarmotKitException.WouldRemoveLastAdmin -> (
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            4UL
            + FfiConverterString.allocationSize(value.groupIdHex)
        )
        is MarmotKitException.MemberNotInGroup -> (
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            4UL
            + FfiConverterString.allocationSize(value.groupIdHex)
            + FfiConverterString.allocationSize(value.memberIdHex)
        )
        is MarmotKitException.AlreadyAdmin -> (
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            4UL
            + FfiConverterString.allocationSize(value.groupIdHex)
            + FfiConverterString.allocationSize(value.memberIdHex)
        )
        is MarmotKitException.NotAdmin -> (
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            4UL
            + FfiConverterString.allocationSize(value.groupIdHex)
            + FfiConverterString.allocationSize(value.memberIdHex)
        )
        is MarmotKitException.StorageBusy -> (
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            4UL
            + FfiConverterString.allocationSize(value.details)
        )
        is MarmotKitException.SecretNotFound -> (
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            4UL
            + FfiConverterString.allocationSize(value.details)
        )
        is MarmotKitException.KeystoreUnavailable -> (
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            4UL
            + FfiConverterString.allocationSize(value.details)
        )
        is MarmotKitException.EmptyPassphrase -> (
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            4UL
        )
        is MarmotKitException.EncryptionFailed -> (
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            4UL
            + FfiConverterString.allocationSize(value.details)
        )
        is MarmotKitException.Io -> (
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            4UL
            + FfiConverterString.allocationSize(value.details)
        )
        is MarmotKitException.ExternalSignerUnavailable -> (
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            4UL
            + FfiConverterString.allocationSize(value.account)
        )
        is MarmotKitException.ExternalSignerMismatch -> (
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            4UL
        )
        is MarmotKitException.ExternalSignerRejected -> (
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            4UL
        )
        is MarmotKitException.Runtime -> (
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            4UL
            + FfiConverterString.allocationSize(value.details)
        )
    }

    /**
     * Writes the tag, then the fields, mirroring read. Each tag written here must map back to the
     * same variant in read, so renumbering on only one side breaks round trips. Because the when
     * has to be exhaustive, adding a variant without a branch here fails to compile.
     */
    override fun write(value: MarmotKitException, buf: ByteBuffer) {
        when(value) {
            is MarmotKitException.DuplicateIdentity -> {
                // Tag 1 pairs with DuplicateIdentity in read. All numbers below follow the same
                // one-to-one mapping and must not be reused or shifted.
                buf.putInt(1)
                FfiConverterString.write(value.account, buf)
                Unit
            }
            is MarmotKitException.UnknownAccount -> {
                buf.putInt(2)
                FfiConverterString.write(value.accountRef, buf)
                Unit
            }
            is MarmotKitException.UnknownGroup -> {
                buf.putInt(3)
                FfiConverterString.write(value.groupIdHex, buf)
                Unit
            }
            is MarmotKitException.InvalidHex -> {
                buf.putInt(4)
                FfiConverterString.write(value.details, buf)
                Unit
            }
            is MarmotKitException.InvalidIdentity -> {
                buf.putInt(5)
                FfiConverterString.write(value.details, buf)
                Unit
            }
            is MarmotKitException.InvalidKeyPackageEvent -> {
                buf.putInt(6)
                FfiConverterString.write(value.details, buf)
                Unit
            }
            is MarmotKitException.MissingKeyPackage -> {
                buf.putInt(7)
                FfiConverterString.write(value.account, buf)
                Unit
            }
            is MarmotKitException.Publish -> {
                buf.putInt(8)
                FfiConverterString.write(value.details, buf)
                Unit
            }
            is MarmotKitException.TransportClosed -> {
                buf.putInt(9)
                Unit
            }
            is MarmotKitException.RuntimeStopping -> {
                buf.putInt(10)
                Unit
            }
            is MarmotKitException.NotGroupAdmin -> {
                buf.putInt(11)
                FfiConverterString.write(value.groupIdHex, buf)
                Unit
            }
            is MarmotKitException.AdminCannotSelfRemove -> {
                buf.putInt(12)
                FfiConverterString.write(value.groupIdHex, buf)
                Unit
            }
            is MarmotKitException.WouldRemoveLastAdmin -> {
                buf.putInt(13)
                FfiConverterString.write(value.groupIdHex, buf)
                Unit
            }
            is MarmotKitException.MemberNotInGroup -> {
                // The order must match read: group id, then member id.
                buf.putInt(14)
                FfiConverterString.write(value.groupIdHex, buf)
                FfiConverterString.write(value.memberIdHex, buf)
                Unit
            }
            is MarmotKitException.AlreadyAdmin -> {
                buf.putInt(15)
                FfiConverterString.write(value.groupIdHex, buf)
                FfiConverterString.write(value.memberIdHex, buf)
                Unit
            }
            is MarmotKitException.NotAdmin -> {
                buf.putInt(16)
                FfiConverterString.write(value.groupIdHex, buf)
                FfiConverterString.write(value.memberIdHex, buf)
                Unit
            }
            is MarmotKitException.StorageBusy -> {
                buf.putInt(17)
                FfiConverterString.write(value.details, buf)
                Unit
            }
            is MarmotKitException.SecretNotFound -> {
                buf.putInt(18)
                FfiConverterString.write(value.details, buf)
                Unit
            }
            is MarmotKitException.KeystoreUnavailable -> {
                buf.putInt(19)
                FfiConverterString.write(value.details, buf)
                Unit
            }
            is MarmotKitException.EmptyPassphrase -> {
                buf.putInt(20)
                Unit
            }
            is MarmotKitException.EncryptionFailed -> {
                buf.putInt(21)
                FfiConverterString.write(value.details, buf)
                Unit
            }
            is MarmotKitException.Io -> {
                buf.putInt(22)
                FfiConverterString.write(value.details, buf)
                Unit
            }
            is MarmotKitException.ExternalSignerUnavailable -> {
                buf.putInt(23)
                FfiConverterString.write(value.account, buf)
                Unit
            }
            is MarmotKitException.ExternalSignerMismatch -> {
                buf.putInt(24)
                Unit
            }
            is MarmotKitException.ExternalSignerRejected -> {
                buf.putInt(25)
                Unit
            }
            is MarmotKitException.Runtime -> {
                buf.putInt(26)
                FfiConverterString.write(value.details, buf)
                Unit
            }
        }.let { /* this makes the `when` an expression which is required to be exhaustive */ }
    }

}
