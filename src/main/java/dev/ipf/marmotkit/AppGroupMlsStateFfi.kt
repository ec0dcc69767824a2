/*
 * Mutable data record of a group's epoch, member count and required component ids.
 */
package dev.ipf.marmotkit

data class AppGroupMlsStateFfi(
    var groupIdHex: String,
    var epoch: ULong,
    var memberCount: UInt,
    var requiredAppComponents: List<UShort>,
) {
    companion object
}
