/*
 * Reads an account's notification settings straight from Marmot.notificationSettings and returns
 * the result unchanged.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.Marmot
import dev.ipf.marmotkit.NotificationSettingsFfi

suspend fun notificationSettingsAfterSync(
    marmot: Marmot,
    account: String,
): NotificationSettingsFfi = marmot.notificationSettings(account)
