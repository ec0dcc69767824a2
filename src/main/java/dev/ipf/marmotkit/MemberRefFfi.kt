/*
 * Groups three string identifiers of one member; data class equality compares all three.
 */
package dev.ipf.marmotkit

public data class MemberRefFfi (
    var `memberRef`: kotlin.String, 
    var `accountIdHex`: kotlin.String, 
    var `npub`: kotlin.String
) {
    public companion object
}
