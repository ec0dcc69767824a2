/*
 * Holds one group's record in a data class whose properties are all var, so equals and hashCode
 * follow current values; changing an instance used as a map key or set element breaks lookups.
 */
package dev.ipf.marmotkit

data class AppGroupRecordFfi(
    var groupIdHex: String, 
    var endpoint: String, 
    var name: String, 
    var description: String, 
    var admins: List<String>, 
    var relays: List<String>, 
    var nostrGroupIdHex: String, 
    var avatarUrl: String?, 
    var avatarDim: String?, 
    var avatarThumbhash: String?, 
    var imageHashHex: String?, 
    var encryptedMedia: AppGroupEncryptedMediaComponentFfi, 
    var disappearingMessageSecs: ULong, 
    var archived: Boolean, 
    var pendingConfirmation: Boolean, 
    var selfMembership: SelfMembershipFfi, 
    var welcomerAccountIdHex: String?, 
    var viaWelcomeMessageIdHex: String?
) {
    /**
     * Empty companion, present so extension functions can be declared on
     * AppGroupRecordFfi.Companion.
     */
    companion object
}
