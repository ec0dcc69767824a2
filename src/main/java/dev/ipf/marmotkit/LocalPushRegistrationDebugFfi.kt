/*
 * Holds mutable flags describing local push registration state; localLeafIndex is nullable, so
 * callers must handle a missing value.
 */
package dev.ipf.marmotkit

data class LocalPushRegistrationDebugFfi(
    var `registered`: kotlin.Boolean, 
    var `shareable`: kotlin.Boolean, 
    var `localNotificationsEnabled`: kotlin.Boolean, 
    var `nativePushEnabled`: kotlin.Boolean, 
    var `localLeafIndex`: kotlin.UInt?, 
    var `localTokenCached`: kotlin.Boolean
) {
    companion object
}
