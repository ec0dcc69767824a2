package dev.ipf.marmotkit

/**
 * The push service a token belongs to. Crosses the FFI as ordinal + 1.
 *
 * The app names FCM; APNS is the other platform the bindings imply (NotificationWakeSourceFfi
 * lists APNS_NSE before FCM_DATA_MESSAGE), so that order is assumed.
 */
enum class PushPlatformFfi {
    APNS,
    FCM;

    /**
     * Empty companion object, so extension functions can be declared on PushPlatformFfi.Companion.
     */
    companion object
}
