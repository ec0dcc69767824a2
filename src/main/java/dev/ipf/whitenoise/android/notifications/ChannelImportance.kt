package dev.ipf.whitenoise.android.notifications

import android.app.NotificationManager

/**
 * How loudly a channel's notifications present, as the platform importance it is created with.
 */
enum class ChannelImportance(val androidImportance: Int) {
    /** Sound and heads-up display. */
    HIGH(NotificationManager.IMPORTANCE_HIGH),

    /** Shown silently in the shade. */
    LOW(NotificationManager.IMPORTANCE_LOW),
}
