/*
 * Holds an account and a flag, passed unchanged to Marmot when invoked.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.Marmot
import dev.ipf.marmotkit.NotificationSettingsFfi

/**
 * Local-notification preference write through
 * [setLocalNotificationsEnabled][dev.ipf.marmotkit.Marmot.setLocalNotificationsEnabled].
 */
internal class LocalNotificationsSettings(
    private val account: String,
    private val enabled: Boolean,
) {
    /**
     * Unlike BackgroundConnectionSettings, enabled may be false, so this can also switch local
     * notifications off.
     */
    suspend operator fun invoke(marmot: Marmot): NotificationSettingsFfi =
        marmot.setLocalNotificationsEnabled(account, enabled)
}
