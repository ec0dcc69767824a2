/*
 * Tests GroupProjector's pure membership rules on fixture groups and members built from fixed
 * 64-character hex ids. The rules cover when a sole member dissolves the group, when an admin may
 * leave or must first hand over or demote, which members can receive the admin role, and when an
 * untitled two-member chat counts as a direct chat. Only the group's admins, name and avatar URL
 * vary between fixtures; every other record field is fixed, with self membership set to MEMBER.
 */
package dev.ipf.whitenoise.android.core

import dev.ipf.marmotkit.AppGroupEncryptedMediaComponentFfi
import dev.ipf.marmotkit.AppGroupMemberRecordFfi
import dev.ipf.marmotkit.AppGroupRecordFfi
import dev.ipf.marmotkit.SelfMembershipFfi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class GroupProjectorTest {
    private val me = "aa".repeat(32)
    private val bob = "bb".repeat(32)
    private val carol = "cc".repeat(32)

    /**
     * A member record that carries only its id; the other two fields are left null and false.
     */
    private fun member(id: String) = AppGroupMemberRecordFfi(id, null, false)

    private fun group(admins: List<String>, name: String = "", avatarUrl: String? = null) = AppGroupRecordFfi(
        "01", "", name, "", admins, emptyList(), "02", avatarUrl, null, null, null,
        AppGroupEncryptedMediaComponentFfi(0u, "", false, "", emptyList(), emptyList()),
        0UL, false, false, SelfMembershipFfi.MEMBER, null, null,
    )

    @Test
    fun soleMemberDissolvesAndUnknownMembersNever() {
        // The sole member's id is uppercased here, and it still matches, so the id comparison
        // ignores case.
        assertTrue(GroupProjector.shouldDissolveAsSoleMember(listOf(member(me.uppercase())), me))
        assertFalse(GroupProjector.shouldDissolveAsSoleMember(listOf(member(me), member(bob)), me))
        // A null member list means the members are unknown, and the answer is false.
        assertFalse(GroupProjector.shouldDissolveAsSoleMember(null, me))
    }

    @Test
    fun soleAdminMustTransferBeforeLeavingAndAdminsDemoteFirst() {
        val mineOnly = group(admins = listOf(me))
        assertFalse(GroupProjector.canLeaveGroup(mineOnly, me, memberCount = 3))
        assertTrue(GroupProjector.canTransferAdminTo(mineOnly, member(bob), me))
        assertFalse(GroupProjector.canTransferAdminTo(mineOnly, member(me), me))
        assertFalse(GroupProjector.canTransferAdminTo(group(admins = listOf(bob)), member(carol), me))

        val shared = group(admins = listOf(me, bob))
        assertTrue(GroupProjector.canLeaveGroup(shared, me, memberCount = 3))
        assertTrue(GroupProjector.requiresSelfDemoteBeforeLeave(shared, me, memberCount = 3))
        assertFalse(GroupProjector.requiresSelfDemoteBeforeLeave(group(admins = listOf(bob)), me, memberCount = 3))
    }

    @Test
    fun untitledTwoMemberChatIsTheDirectChatAndShowsThePeersAvatar() {
        val members = listOf(member(me), member(bob))
        // The chat is untitled and has two members; the peer is given as an npub string, and the
        // final predicate decides whether a member is that peer (here it accepts bob's hex id).
        assertTrue(GroupProjector.isImplicitDmWith(members, "", me, "npub1bob") { it == bob })
        assertFalse(GroupProjector.isImplicitDmWith(members, "Team", me, bob) { false })
        assertFalse(GroupProjector.isImplicitDmWith(members + member(carol), "", me, bob) { false })
        // In a two-member group with no avatar URL, the peer's account supplies the avatar; once
        // the group has its own URL the result is null.
        assertEquals(bob, GroupProjector.avatarAccount(group(listOf(me)), bob, memberCount = 2))
        assertNull(GroupProjector.avatarAccount(group(listOf(me), avatarUrl = "https://x/a.png"), bob, memberCount = 2))
    }
}
