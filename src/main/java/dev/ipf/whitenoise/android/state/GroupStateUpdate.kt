package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.AppGroupRecordFfi
import dev.ipf.marmotkit.GroupStateSubscription

/** Suspends until the group-state subscription yields its next record. */
suspend fun GroupStateSubscription.nextGroupState(): AppGroupRecordFfi = next()
