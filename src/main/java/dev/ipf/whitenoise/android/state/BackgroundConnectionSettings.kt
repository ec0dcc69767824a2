package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.Marmot
import dev.ipf.marmotkit.NotificationSettingsFfi

/**
 * Background-connection preference write: turns local notifications on for [account].
 */
internal class BackgroundConnectionSettings(
    private val account: String,
) {
    /**
     * Always passes true, so this write can only enable local notifications; turning them off goes
     * through LocalNotificationsSettings.
     */
    suspend operator fun invoke(marmot: Marmot): NotificationSettingsFfi =
        marmot.setLocalNotificationsEnabled(account, true)
}
