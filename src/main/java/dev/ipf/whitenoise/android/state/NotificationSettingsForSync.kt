/*
 * Reads an account's notification settings from Marmot; the body is identical to
 * notificationSettingsAfterSync.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.Marmot
import dev.ipf.marmotkit.NotificationSettingsFfi

suspend fun notificationSettingsForSync(
    marmot: Marmot,
    account: String,
): NotificationSettingsFfi = marmot.notificationSettings(account)
