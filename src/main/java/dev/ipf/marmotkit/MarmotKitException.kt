/*
 * Defines the sealed exception hierarchy for errors returned across the Rust bridge, with one
 * subclass per error case. The companion `ErrorHandler` is the entry point for turning an error
 * buffer from a failed call into a Kotlin exception, and it hands the decoding to
 * `FfiConverterTypeMarmotKitError`. Each subclass exposes its payload as public properties and
 * builds its message from them as comma-separated `name=value` pairs, while the subclasses without
 * fields pass an empty message.
 */
package dev.ipf.marmotkit

/**
 * Because the class is sealed, a `when` over a caught `MarmotKitException` can list every subclass
 * and needs no `else` branch.
 */
public sealed class MarmotKitException(message: String): Exception(message) {
    /**
     * The companion object is the `UniffiRustCallStatusErrorHandler` for this type, so code that
     * checks a call's status can pass `MarmotKitException` itself as the handler.
     */
    public companion object ErrorHandler : UniffiRustCallStatusErrorHandler<MarmotKitException> {
        /**
         * Returns whatever `MarmotKitException` the converter reads from the buffer; this handler
         * does no decoding of its own.
         */
        override fun lift(error_buf: RustBuffer.ByValue): MarmotKitException = FfiConverterTypeMarmotKitError.lift(error_buf)
    }

    public class AdminCannotSelfRemove(
        public val groupIdHex: kotlin.String
        ) : MarmotKitException("groupIdHex=$groupIdHex")


    /**
     * Two-field cases put both values in the message, so `groupIdHex="ab"` and `memberIdHex="cd"`
     * give the message `groupIdHex=ab, memberIdHex=cd`.
     */
    public class AlreadyAdmin(
        public val groupIdHex: kotlin.String, 
        public val memberIdHex: kotlin.String
        ) : MarmotKitException("groupIdHex=$groupIdHex, memberIdHex=$memberIdHex")


    public class DuplicateIdentity(
        public val account: kotlin.String
        ) : MarmotKitException("account=$account")


    /**
     * Carries no data and an empty message, so callers can tell this case only by its type.
     */
    public class EmptyPassphrase(
        ) : MarmotKitException("")


    public class EncryptionFailed(
        public val details: kotlin.String
        ) : MarmotKitException("details=$details")


    public class ExternalSignerMismatch(
        ) : MarmotKitException("")


    public class ExternalSignerRejected(
        ) : MarmotKitException("")


    public class ExternalSignerUnavailable(
        public val account: kotlin.String
        ) : MarmotKitException("account=$account")


    public class InvalidHex(
        public val details: kotlin.String
        ) : MarmotKitException("details=$details")


    public class InvalidIdentity(
        public val details: kotlin.String
        ) : MarmotKitException("details=$details")


    public class InvalidKeyPackageEvent(
        public val details: kotlin.String
        ) : MarmotKitException("details=$details")


    public class Io(
        public val details: kotlin.String
        ) : MarmotKitException("details=$details")


    public class KeystoreUnavailable(
        public val details: kotlin.String
        ) : MarmotKitException("details=$details")


    public class MemberNotInGroup(
        public val groupIdHex: kotlin.String, 
        public val memberIdHex: kotlin.String
        ) : MarmotKitException("groupIdHex=$groupIdHex, memberIdHex=$memberIdHex")


    public class MissingKeyPackage(
        public val account: kotlin.String
        ) : MarmotKitException("account=$account")


    public class NotAdmin(
        public val groupIdHex: kotlin.String, 
        public val memberIdHex: kotlin.String
        ) : MarmotKitException("groupIdHex=$groupIdHex, memberIdHex=$memberIdHex")


    public class NotGroupAdmin(
        public val groupIdHex: kotlin.String
        ) : MarmotKitException("groupIdHex=$groupIdHex")


    public class Publish(
        public val details: kotlin.String
        ) : MarmotKitException("details=$details")


    public class Runtime(
        public val details: kotlin.String
        ) : MarmotKitException("details=$details")


    public class RuntimeStopping(
        ) : MarmotKitException("")


    public class SecretNotFound(
        public val details: kotlin.String
        ) : MarmotKitException("details=$details")


    public class StorageBusy(
        public val details: kotlin.String
        ) : MarmotKitException("details=$details")


    public class TransportClosed(
        ) : MarmotKitException("")


    /**
     * The payload property is `accountRef`, not the `account` used by the other account errors,
     * and the message uses that name too.
     */
    public class UnknownAccount(
        public val accountRef: kotlin.String
        ) : MarmotKitException("accountRef=$accountRef")


    public class UnknownGroup(
        public val groupIdHex: kotlin.String
        ) : MarmotKitException("groupIdHex=$groupIdHex")


    public class WouldRemoveLastAdmin(
        public val groupIdHex: kotlin.String
        ) : MarmotKitException("groupIdHex=$groupIdHex")

}
