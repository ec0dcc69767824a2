/*
 * Sets or clears the archived flag on a group and returns the group record that setGroupArchived
 * gives back.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.AppGroupRecordFfi
import dev.ipf.marmotkit.Marmot

suspend fun Marmot.updateArchived(account: String, groupIdHex: String, archived: Boolean): AppGroupRecordFfi =
    setGroupArchived(account, groupIdHex, archived)
