/*
 * Fetches one group's members for one account by passing both stored identifiers to the library's
 * groupMembers call.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.AppGroupMemberRecordFfi
import dev.ipf.marmotkit.Marmot

/**
 * Loads the current group members from the library.
 */
internal class ChatsControllerLiveMembers(
    private val account: String,
    private val groupIdHex: String,
) {
    /**
     * Each invocation calls groupMembers again; this class keeps no cached list.
     */
    suspend operator fun invoke(marmot: Marmot): List<AppGroupMemberRecordFfi> =
        marmot.groupMembers(
            account,
            groupIdHex,
        )
}
