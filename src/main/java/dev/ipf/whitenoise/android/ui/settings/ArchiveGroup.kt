/*
 * Archives an account's group by calling setGroupArchived with true and returning the record it
 * gives back.
 */
package dev.ipf.whitenoise.android.ui.settings

import dev.ipf.marmotkit.AppGroupRecordFfi
import dev.ipf.marmotkit.Marmot

internal suspend fun Marmot.archiveGroup(account: String, groupId: String): AppGroupRecordFfi =
    setGroupArchived(account, groupId, true)
