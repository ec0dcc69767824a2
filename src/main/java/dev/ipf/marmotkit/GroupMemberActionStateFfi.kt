/*
 * Value record for one member: self and admin flags, plus whether removal, promotion or demotion
 * is allowed.
 */
package dev.ipf.marmotkit

data class GroupMemberActionStateFfi (
    var memberIdHex: kotlin.String, 
    var isSelf: kotlin.Boolean, 
    var isAdmin: kotlin.Boolean, 
    var canRemove: kotlin.Boolean, 
    var canPromote: kotlin.Boolean, 
    var canDemote: kotlin.Boolean
){
    companion object
}
