/*
 * Mutable value record of the local account's admin status and allowed group actions, with
 * per-member action flags in memberActions.
 */
package dev.ipf.marmotkit

data class GroupManagementStateFfi (
    var myAccountIdHex: kotlin.String, 
    var isSelfAdmin: kotlin.Boolean, 
    var isLastAdmin: kotlin.Boolean, 
    var canInvite: kotlin.Boolean, 
    var canLeave: kotlin.Boolean, 
    var requiresSelfDemoteBeforeLeave: kotlin.Boolean, 
    var memberActions: List<GroupMemberActionStateFfi>
){
    companion object
}
