package dev.ipf.marmotkit

/**
 * User profile metadata. Any field that is not set is `null`.
 */
data class UserProfileMetadataFfi (
    var `name`: kotlin.String?, 
    var `displayName`: kotlin.String?, 
    var `about`: kotlin.String?, 
    var `picture`: kotlin.String?, 
    var `nip05`: kotlin.String?, 
    var `lud16`: kotlin.String? ) {
    /**
     * Empty companion, so extension functions can be added onto the type.
     */
    companion object
}
