/*
 * Sets an account's NIP-65 or inbox relay list on a Marmot, with the setter chosen by kind.
 */
package dev.ipf.whitenoise.android.notifications

import dev.ipf.marmotkit.AccountRelayListsFfi
import dev.ipf.marmotkit.Marmot
import dev.ipf.whitenoise.android.core.MarmotClient
import dev.ipf.whitenoise.android.state.RelayListKind

internal suspend fun Marmot.setAccountRelayLists(
    kind: RelayListKind,
    account: String,
    next: List<String>,
): AccountRelayListsFfi {
    // Both setters also receive MarmotClient.bootstrapRelays, and this exhaustive when needs a new
    // branch for any new RelayListKind.
    return when (kind) {
        RelayListKind.Nip65 -> setAccountNip65Relays(account, next, MarmotClient.bootstrapRelays)
        RelayListKind.Inbox -> setAccountInboxRelays(account, next, MarmotClient.bootstrapRelays)
    }
}
