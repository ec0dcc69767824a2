/*
 * Holds a send summary, group details and management state as one mutable value.
 */
package dev.ipf.marmotkit

data class GroupMutationResultFfi (
    var summary: SendSummaryFfi, 
    var details: GroupDetailsFfi, 
    var managementState: GroupManagementStateFfi
){
    companion object
}
