package dev.ipf.marmotkit

/**
 * A signer that holds an account's key outside the core (for example a signer app). The core
 * calls it to learn the public key, sign events and run NIP-04/NIP-44 encryption; a failure is
 * reported as MarmotKitException. Implemented in Kotlin, or by the core (ExternalAccountSignerFfiImpl).
 */
public interface ExternalAccountSignerFfi {
    /**
     * All methods are blocking calls. Report failures by throwing MarmotKitException, the only
     * exception these methods declare.
     */
    @Throws(MarmotKitException::class)
    fun `publicKey`(): String

    @Throws(MarmotKitException::class)
    fun `signEvent`(`unsignedEventJson`: String): String

    /**
     * Here publicKey is the other party's key, not the one this signer's publicKey() returns.
     */
    @Throws(MarmotKitException::class)
    fun `nip04Encrypt`(`publicKey`: String, `content`: String): String

    @Throws(MarmotKitException::class)
    fun `nip04Decrypt`(`publicKey`: String, `encryptedContent`: String): String

    @Throws(MarmotKitException::class)
    fun `nip44Encrypt`(`publicKey`: String, `content`: String): String

    @Throws(MarmotKitException::class)
    fun `nip44Decrypt`(`publicKey`: String, `payload`: String): String

    companion object
}
