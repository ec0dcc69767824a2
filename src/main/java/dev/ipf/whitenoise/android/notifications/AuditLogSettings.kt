/*
 * Turns audit logging on or off on a Marmot, and the data mode is always FULL_DATA whatever value
 * enabled has.
 */
package dev.ipf.whitenoise.android.notifications

import dev.ipf.marmotkit.AuditDataModeFfi
import dev.ipf.marmotkit.AuditLogSettingsFfi
import dev.ipf.marmotkit.Marmot

internal suspend fun Marmot.setAuditLogsEnabled(enabled: Boolean): AuditLogSettingsFfi =
    setAuditLogSettings(
        AuditLogSettingsFfi(enabled, AuditDataModeFfi.FULL_DATA),
    )
