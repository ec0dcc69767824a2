/*
 * Mutable data record for one group member; account may be null.
 */
package dev.ipf.marmotkit

data class AppGroupMemberRecordFfi(
    var memberIdHex: String,
    var account: String?,
    var local: Boolean,
) {
    companion object
}
