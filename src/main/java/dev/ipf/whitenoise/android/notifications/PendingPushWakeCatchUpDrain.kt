package dev.ipf.whitenoise.android.notifications

/**
 * Catching up after a push wake only needs the notification runtime running; nothing else is
 * drained here.
 */
internal suspend fun WhiteNoiseAppState.drainPendingPushWakeCatchUp() {
    ensureNotificationRuntimeStarted()
}
