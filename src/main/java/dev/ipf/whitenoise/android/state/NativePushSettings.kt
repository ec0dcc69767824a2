package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.Marmot
import dev.ipf.marmotkit.NotificationSettingsFfi

/**
 * Native-push preference write through [dev.ipf.marmotkit.Marmot.setNativePushEnabled], returning the
 * resulting settings.
 */
internal class NativePushSettings(
    private val account: String,
    private val enabled: Boolean,
) {
    /**
     * Only the native-push flag for this account changes; the returned settings reflect every
     * notification preference after the write.
     */
    suspend operator fun invoke(marmot: Marmot): NotificationSettingsFfi =
        marmot.setNativePushEnabled(account, enabled)
}
