/*
 * Value record describing one group member; account and displayName may be null, while memberIdHex
 * and npub are non-null strings.
 */
package dev.ipf.marmotkit

data class GroupMemberDetailsFfi (
    var memberIdHex: kotlin.String, 
    var account: kotlin.String?, 
    var local: kotlin.Boolean, 
    var isAdmin: kotlin.Boolean, 
    var isSelf: kotlin.Boolean, 
    var npub: kotlin.String, 
    var displayName: kotlin.String?
){
    companion object
}
