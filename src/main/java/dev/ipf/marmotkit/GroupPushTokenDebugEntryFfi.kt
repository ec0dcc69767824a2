/*
 * Holds debug details for one push token: its member, leaf, platform, fingerprint, server key,
 * status flags and update time.
 */
package dev.ipf.marmotkit

data class GroupPushTokenDebugEntryFfi (
    var `memberIdHex`: kotlin.String, 
    var `leafIndex`: kotlin.UInt, 
    var `platform`: PushPlatformFfi, 
    var `tokenFingerprint`: kotlin.String, 
    var `serverPubkeyHex`: kotlin.String, 
    var `hasRelayHint`: kotlin.Boolean, 
    var `activeLeaf`: kotlin.Boolean, 
    var `memberMatchesActiveLeaf`: kotlin.Boolean, 
    var `isLocalMember`: kotlin.Boolean, 
    var `updatedAtMs`: kotlin.Long
) {
    /**
     * Empty target for companion extension functions.
     */
    companion object
}
