/*
 * Lists four wake sources for notification handling; ordinals follow declaration order.
 */
package dev.ipf.marmotkit

public enum class NotificationWakeSourceFfi {
    APNS_NSE,
    FCM_DATA_MESSAGE,
    ANDROID_FOREGROUND_SERVICE,
    MANUAL_CATCH_UP;

    public companion object
}
