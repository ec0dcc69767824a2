/*
 * Bundles push-token debug counts, a nullable last-update time in milliseconds, the local
 * registration record and per-token entries into one mutable value.
 */
package dev.ipf.marmotkit

data class GroupPushDebugInfoFfi (
    var `totalTokenCount`: kotlin.UInt, 
    var `activeTokenCount`: kotlin.UInt, 
    var `staleTokenCount`: kotlin.UInt, 
    var `missingRelayHintCount`: kotlin.UInt, 
    var `lastTokenListUpdatedAtMs`: kotlin.Long?, 
    var `localRegistration`: LocalPushRegistrationDebugFfi, 
    var `tokens`: List<GroupPushTokenDebugEntryFfi>
) {
    companion object
}
