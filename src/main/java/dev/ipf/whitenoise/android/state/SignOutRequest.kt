package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.Marmot
import dev.ipf.marmotkit.SignOutOutcomeFfi

/**
 * Sign-out through [dev.ipf.marmotkit.Marmot.signOut], optionally deleting the account's key packages.
 */
internal class SignOutRequest(
    private val signedOut: String,
    private val deleteKeyPackages: Boolean,
) {
    /**
     * When deleteKeyPackages is false, the account's key packages are left in place; the outcome
     * reports what the sign-out did.
     */
    suspend operator fun invoke(marmot: Marmot): SignOutOutcomeFfi = marmot.signOut(signedOut, deleteKeyPackages)
}
