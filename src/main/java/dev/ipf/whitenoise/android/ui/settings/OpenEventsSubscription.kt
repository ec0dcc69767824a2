/*
 * Opens an events subscription; nextEvent reads its events and destroySubscription releases it.
 */
package dev.ipf.whitenoise.android.ui.settings

import dev.ipf.marmotkit.EventsSubscription
import dev.ipf.marmotkit.Marmot

internal suspend fun openEventsSubscription(marmot: Marmot): EventsSubscription =
    marmot.subscribeEvents()
