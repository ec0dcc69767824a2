/*
 * Suspends to read the current group record from a group-state subscription.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.AppGroupRecordFfi
import dev.ipf.marmotkit.GroupStateSubscription

internal suspend fun snapshotGroupState(groupStream: GroupStateSubscription): AppGroupRecordFfi =
    groupStream.snapshot()
