package dev.ipf.marmotkit

/**
 * A relay list for publication.
 *
 * @property kind The relay list event kind.
 * @property relays The relay URLs to include.
 */
public data class RelayListFfi(
    var kind: kotlin.ULong,
    var relays: List<kotlin.String>,
) {
    /**
     * Empty companion serves as an extension hook. An empty relays list is accepted.
     */
    companion object
}
