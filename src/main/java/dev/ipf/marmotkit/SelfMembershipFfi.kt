/*
 * Three membership states; the empty companion object gives extension functions an anchor.
 */
package dev.ipf.marmotkit

public enum class SelfMembershipFfi {
    MEMBER, LEFT, REMOVED;

    companion object
}
