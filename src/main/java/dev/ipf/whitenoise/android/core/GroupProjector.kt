package dev.ipf.whitenoise.android.core

import dev.ipf.marmotkit.AppGroupMemberRecordFfi
import dev.ipf.marmotkit.AppGroupRecordFfi

/**
 * Membership and admin rules of a group as seen by the active account. Account ids are hex
 * public keys and compare ignoring case.
 */
object GroupProjector {

    /** True when [member] is the account [accountIdHex]; a null account matches nobody. */
    fun isActiveAccountMember(member: AppGroupMemberRecordFfi, accountIdHex: String?): Boolean =
        accountIdHex != null && member.memberIdHex.equals(accountIdHex, ignoreCase = true)

    /** The members other than the active account. */
    fun membersWithoutActiveAccount(
        members: List<AppGroupMemberRecordFfi>,
        activeAccountPubkeyHex: String,
    ): List<AppGroupMemberRecordFfi> =
        members.filterNot { isActiveAccountMember(it, activeAccountPubkeyHex) }

    /**
     * The active account is the only member left, so leaving would message nobody: the group is
     * only removed locally. An unknown member list or account is never a sole member.
     */
    fun shouldDissolveAsSoleMember(members: List<AppGroupMemberRecordFfi>?, accountIdHex: String?): Boolean =
        members != null && members.size == 1 && isActiveAccountMember(members[0], accountIdHex)

    /** The active account is the group's only admin while other members remain. */
    fun isSoleAdminWithOtherMembers(group: AppGroupRecordFfi, accountIdHex: String?, memberCount: Int): Boolean =
        accountIdHex != null &&
            memberCount > 1 &&
            group.admins.size == 1 &&
            group.admins[0].equals(accountIdHex, ignoreCase = true)

    /** Leaving is allowed unless it would leave the other members without an admin. */
    fun canLeaveGroup(group: AppGroupRecordFfi, activeAccountPubkeyHex: String?, memberCount: Int): Boolean =
        !isSoleAdminWithOtherMembers(group, activeAccountPubkeyHex, memberCount)

    /**
     * An admin leaving a group with other members steps down first, so the admin list never names
     * someone who left.
     */
    fun requiresSelfDemoteBeforeLeave(group: AppGroupRecordFfi, activeAccountIdHex: String, memberCount: Int): Boolean =
        memberCount > 1 && isAdmin(group, activeAccountIdHex)

    /** Only an admin may make another member, who is not an admin yet, an admin. */
    fun canTransferAdminTo(
        group: AppGroupRecordFfi,
        newAdmin: AppGroupMemberRecordFfi,
        currentActorPubkeyHex: String?,
    ): Boolean =
        currentActorPubkeyHex != null &&
            isAdmin(group, currentActorPubkeyHex) &&
            !isActiveAccountMember(newAdmin, currentActorPubkeyHex) &&
            !isAdmin(group, newAdmin.memberIdHex)

    /**
     * A two-member chat without its own image shows the other member's profile picture; any other
     * chat has no account avatar.
     */
    fun avatarAccount(group: AppGroupRecordFfi, otherMemberAccount: String?, memberCount: Int): String? =
        if (memberCount == 2 && group.avatarUrl.isNullOrBlank()) otherMemberAccount else null

    /**
     * An untitled chat of exactly the current account and the target, which counts as their direct
     * chat. The other member matches by id or, through [matches], by another form such as an npub.
     */
    fun isImplicitDmWith(
        members: List<AppGroupMemberRecordFfi>,
        title: String,
        currentAccountIdHex: String?,
        targetAccountIdHex: String,
        matches: (String) -> Boolean,
    ): Boolean {
        // A title makes the chat a named group, not a DM. A null account cannot be one of the two
        // members.
        if (currentAccountIdHex == null || title.isNotBlank() || members.size != 2) return false
        val others = membersWithoutActiveAccount(members, currentAccountIdHex)
        // If both members carry the current account's id, others is empty and the chat is not a
        // DM.
        if (others.size != 1) return false
        // Passed to matches exactly as stored, without lowercasing.
        val other = others[0].memberIdHex
        // The hex comparison ignores case; matches lets the caller accept another form of the same
        // key.
        return other.equals(targetAccountIdHex, ignoreCase = true) || matches(other)
    }

    /** Sender avatars show beside other people's messages in groups of more than two. */
    fun shouldShowTranscriptSenderAvatar(memberCount: Int, mine: Boolean): Boolean =
        !mine && memberCount > 2

    /**
     * Any entry in admins matches, ignoring case, as member ids do. The sole-admin check instead
     * counts entries and needs exactly one.
     */
    private fun isAdmin(group: AppGroupRecordFfi, accountIdHex: String): Boolean =
        group.admins.any { it.equals(accountIdHex, ignoreCase = true) }
}
