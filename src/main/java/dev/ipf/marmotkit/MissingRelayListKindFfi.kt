package dev.ipf.marmotkit

/**
 * A relay list an account has not published yet. Crosses the FFI as ordinal + 1.
 *
 * The entries are not named in the app; they are the two lists AccountRelayListsFfi carries
 * (nip65, inbox), in that order.
 */
enum class MissingRelayListKindFfi {
    /**
     * Order sets the wire value: NIP65 crosses as 1 and INBOX as 2.
     */
    NIP65,
    INBOX;

    companion object
}
