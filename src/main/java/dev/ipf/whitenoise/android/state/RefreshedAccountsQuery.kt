package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.AccountSummaryFfi
import dev.ipf.marmotkit.Marmot

/**
 * The account-list read after the active account is signed out and wiped.
 */
internal class RefreshedAccountsQuery {
    /**
     * Fresh read with no filtering; it may come back empty once the last account is gone.
     */
    suspend operator fun invoke(marmot: Marmot): List<AccountSummaryFfi> = marmot.listAccounts()
}
