// Stand-in for the native core marmot_uniffi (the maker's Rust library, loaded by UniffiLib through
// JNA; it cannot be had). A Marmot built with its NoPointer constructor that overrides the methods
// the app calls and answers them from StandInNetwork, an in-memory local network of the accounts
// on this device. Keys are real secp256k1 keys; media blobs and audit logs are files under
// rootPath. Nothing is sent anywhere: relays are only remembered.
package dev.ipf.marmotkit

import java.io.File

/**
 * Nearly every override runs inside `locked`, which synchronizes on the shared StandInNetwork and
 * throws RuntimeStopping once `shutdown` has set `stopping`; `start`, `shutdown` and `isStopping`
 * synchronize on their own, so a stopped core can still be restarted or queried. A typical call
 * resolves the account and then the group through `viewOf` or `memberViewOf`, changes the
 * in-memory state, writes an audit line and publishes StandInChange values. The subscriptions
 * built here receive those changes from the same network. Each membership, admin or profile change
 * goes through `commit`, adds a system entry to the timeline, then publishes a Timeline change and
 * a Group change. The Detailed variants, `sendMediaReference` and `uploadMedia` call another
 * override first and lock again afterwards, so the two steps are not atomic together. Agent
 * streams live in a map on this instance rather than in the network.
 */
class StandInMarmot(rootPath: String, relayUrls: List<String>) : Marmot(NoPointer) {
    internal val net = StandInNetwork(File(rootPath), relayUrls)
    private val agentStreams = HashMap<String, StandInAgentStream>()

    /** Runs [block] with the network locked; a stopped core refuses every call. */
    private inline fun <T> locked(block: StandInNetwork.() -> T): T = synchronized(net) {
        if (net.stopping) throw MarmotKitException.RuntimeStopping()
        net.block()
    }

    // ---- accounts and identities --------------------------------------------------------------

    override suspend fun createIdentity(defaultRelays: List<String>, bootstrapRelays: List<String>): AccountSummaryFfi = locked {
        val keys = StandInKeys.generate()
        summary(addAccount(keys, keys.idHex, null, defaultRelays, bootstrapRelays))
    }

    override suspend fun login(identity: String, defaultRelays: List<String>, bootstrapRelays: List<String>): AccountSummaryFfi = locked {
        val text = identity.trim()
        // An nsec, or the secret key as 64 hex characters; public keys cannot sign in.
        val secret = when {
            text.startsWith("nsec1", ignoreCase = true) -> StandInKeys.decode32(text, "nsec")
            text.length == 64 -> StandInKeys.unhex(text)
            else -> null
        }
        if (secret == null || !StandInKeys.isValidSecret(secret)) {
            throw MarmotKitException.InvalidIdentity("expected an nsec or a 64-character hex secret key")
        }
        val keys = StandInKeyPair(secret)
        summary(addAccount(keys, keys.idHex, null, defaultRelays, bootstrapRelays))
    }

    override suspend fun loginExternalSigner(
        publicKey: String,
        signer: ExternalAccountSignerFfi,
        defaultRelays: List<String>,
        bootstrapRelays: List<String>,
    ): AccountSummaryFfi = locked {
        val id = parseMemberId(publicKey) ?: throw MarmotKitException.InvalidIdentity("not an npub or hex public key")
        summary(addAccount(null, id, signer, defaultRelays, bootstrapRelays))
    }

    override suspend fun registerExternalSigner(accountRef: String, signer: ExternalAccountSignerFfi) = locked {
        account(accountRef).signer = signer
    }

    override fun listAccounts(): List<AccountSummaryFfi> = locked { accounts.values.map(::summary) }

    override suspend fun signInAccount(accountRef: String): AccountSummaryFfi = locked { summary(account(accountRef)) }

    override fun accountIdHex(reference: String): String = locked {
        accounts.values.firstOrNull { it.label == reference.trim() }?.idHex
            ?: parseMemberId(reference)
            ?: throw MarmotKitException.InvalidIdentity("not an account, npub or hex public key: $reference")
    }

    override fun npub(accountIdHex: String): String = locked {
        parseMemberId(accountIdHex)?.let(::npubOf) ?: throw MarmotKitException.InvalidHex(accountIdHex)
    }

    override fun normalizeMemberRef(memberRef: String): MemberRefFfi = locked {
        val id = parseMemberId(memberRef) ?: throw MarmotKitException.InvalidIdentity("not an npub or hex public key: $memberRef")
        MemberRefFfi(memberRef, id, npubOf(id)!!)
    }

    override fun revealNsec(accountRef: String): String = locked {
        account(accountRef).keys?.nsec ?: throw MarmotKitException.SecretNotFound("the secret key is held by an external signer")
    }

    override fun exportEncryptedSecretKey(accountRef: String, passphrase: String): String = locked {
        val account = account(accountRef)
        val keys = account.keys ?: throw MarmotKitException.SecretNotFound("the secret key is held by an external signer")
        if (passphrase.isEmpty()) throw MarmotKitException.EmptyPassphrase()
        audit(account, "export_encrypted_secret_key", null, null)
        StandInKeys.encryptSecret(keys.secret, passphrase)
    }

    override suspend fun removeAccount(accountRef: String) = locked {
        val account = account(accountRef)
        accounts.remove(account.idHex)
        memberGroupsChanged(account)
    }

    override suspend fun signOut(accountRef: String, deleteKeyPackages: Boolean): SignOutOutcomeFfi = locked {
        val account = account(accountRef)
        val deleted = if (deleteKeyPackages) keyPackages.remove(account.idHex)?.size ?: 0 else 0
        audit(account, "sign_out", null, null)
        accounts.remove(account.idHex)
        memberGroupsChanged(account)
        SignOutOutcomeFfi(deleted.toUInt(), emptyList(), LocalCleanupReportFfi(true, null))
    }

    override suspend fun signOutAndWipe(accountRef: String): WipeOutcomeFfi = locked {
        val account = account(accountRef)
        var left = 0
        val failures = mutableListOf<GroupLeaveFailureFfi>()
        for (group in groups.values.toList()) {
            val view = group.views[account.idHex] ?: continue
            if (view.membership == SelfMembershipFfi.MEMBER && account.idHex in group.members) {
                // A sole admin with other members would leave the group without an admin.
                if (account.idHex in group.admins && group.admins.size == 1 && group.members.size > 1) {
                    failures += GroupLeaveFailureFfi(group.idHex, "sole admin: another member must be promoted first")
                } else {
                    group.admins.remove(account.idHex)
                    leave(group, view, account, "member_left")
                    left++
                }
            }
            view.deletedLocally = true
        }
        val deleted = keyPackages.remove(account.idHex)?.size ?: 0
        File(auditDir, "${account.idHex}.log").delete()
        accounts.remove(account.idHex)
        memberGroupsChanged(account)
        WipeOutcomeFfi(left.toUInt(), failures, deleted.toUInt(), emptyList(), LocalCleanupReportFfi(true, null))
    }

    /** Member details of the account's groups change when it arrives on or leaves the device. */
    private fun StandInNetwork.memberGroupsChanged(account: StandInAccount) {
        groups.values.filter { account.idHex in it.members }.forEach {
            publish(StandInChange.Group(it.idHex, ChatListUpdateTriggerFfi.GROUP_CHANGED))
        }
    }

    // ---- profiles and relays ------------------------------------------------------------------

    override fun displayName(accountIdHex: String): String? = locked { displayName(accountIdHex) }

    override fun userProfile(accountIdHex: String): UserProfileMetadataFfi? = locked {
        parseMemberId(accountIdHex)?.let(profiles::get)
    }

    override suspend fun publishUserProfile(
        accountRef: String,
        profile: UserProfileMetadataFfi,
        defaultRelays: List<String>,
        bootstrapRelays: List<String>,
    ): UserProfileMetadataFfi = locked {
        val account = account(accountRef)
        profiles[account.idHex] = profile
        audit(account, "publish_profile", null, profile.displayName ?: profile.name)
        // Titles and sender names of every group the account is in follow the new profile.
        memberGroupsChanged(account)
        profile
    }

    override suspend fun refreshProfile(accountIdHex: String, relays: List<String>) = locked {
        // Profiles are published into this same network, so there is nothing newer to fetch; the id
        // is still checked.
        parseMemberId(accountIdHex) ?: throw MarmotKitException.InvalidHex(accountIdHex)
        Unit
    }

    override fun accountRelayLists(accountRef: String): AccountRelayListsFfi = locked { relayLists(account(accountRef)) }

    override fun accountNip65Relays(accountRef: String): List<String> = locked { account(accountRef).nip65Relays }

    override fun accountInboxRelays(accountRef: String): List<String> = locked { account(accountRef).inboxRelays }

    override suspend fun setAccountNip65Relays(accountRef: String, relays: List<String>, bootstrapRelays: List<String>): AccountRelayListsFfi = locked {
        val account = account(accountRef)
        account.nip65Relays = checkRelays(relays)
        account.bootstrapRelays = bootstrapRelays
        audit(account, "set_nip65_relays", null, relays.joinToString(","))
        relayLists(account)
    }

    override suspend fun setAccountInboxRelays(accountRef: String, relays: List<String>, bootstrapRelays: List<String>): AccountRelayListsFfi = locked {
        val account = account(accountRef)
        account.inboxRelays = checkRelays(relays)
        account.bootstrapRelays = bootstrapRelays
        audit(account, "set_inbox_relays", null, relays.joinToString(","))
        relayLists(account)
    }

    override suspend fun publishRelayLists(accountRef: String, defaultRelays: List<String>, bootstrapRelays: List<String>) = locked {
        val account = account(accountRef)
        account.defaultRelays = checkRelays(defaultRelays)
        account.bootstrapRelays = bootstrapRelays
        if (account.nip65Relays.isEmpty()) account.nip65Relays = account.defaultRelays
        if (account.inboxRelays.isEmpty()) account.inboxRelays = account.defaultRelays
    }

    override suspend fun relayHealth(): RelayHealthFfi = locked {
        val relays = (relayUrls + accounts.values.flatMap { it.nip65Relays + it.inboxRelays } + groups.values.flatMap { it.relays }).distinct()
        val n = relays.size.toUInt()
        // No relay is ever dialled: every configured relay is set up and nothing else.
        RelayHealthFfi(false, n, n, 0u, 0u, 0u, 0u, 0u, 0u, 0u, 0u, 0u)
    }

    // ---- key packages -----------------------------------------------------------------------------

    override suspend fun accountKeyPackages(accountRef: String, bootstrapRelays: List<String>): List<AccountKeyPackageFfi> = locked {
        val account = account(accountRef)
        keyPackages[account.idHex].orEmpty().map { kp ->
            AccountKeyPackageFfi(account.label, account.idHex, kp.keyPackageId, kp.refHex, kp.eventIdHex, kp.publishedAt, kp.sizeBytes, kp.relays, true, true)
        }
    }

    override suspend fun deleteAccountKeyPackage(accountRef: String, eventIdHex: String, relays: List<String>): ULong = locked {
        val account = account(accountRef)
        val list = keyPackages[account.idHex] ?: return@locked 0UL
        val removed = list.count { it.eventIdHex.equals(eventIdHex, ignoreCase = true) }
        list.removeAll { it.eventIdHex.equals(eventIdHex, ignoreCase = true) }
        audit(account, "delete_key_package", null, eventIdHex)
        removed.toULong()
    }

    override suspend fun publishNewKeyPackage(accountRef: String): ULong = locked {
        val account = account(accountRef)
        audit(account, "publish_key_package", null, null)
        publishKeyPackage(account).relays.size.toULong()
    }

    override suspend fun republishKeyPackage(accountRef: String): ULong = locked {
        val account = account(accountRef)
        // The newest package goes out again to the account's current relays.
        val latest = keyPackages[account.idHex]?.lastOrNull() ?: return@locked publishKeyPackage(account).relays.size.toULong()
        (account.nip65Relays.ifEmpty { relayUrls }).size.toULong().also { audit(account, "republish_key_package", null, latest.eventIdHex) }
    }

    // ---- groups -------------------------------------------------------------------------------------

    /** Parses member references and checks each one has a key package to be invited with. */
    private fun StandInNetwork.inviteeIds(refs: List<String>, except: Collection<String>): List<String> {
        val ids = refs.map { parseMemberId(it) ?: throw MarmotKitException.InvalidIdentity("not an npub or hex public key: $it") }
            .distinct().filter { it !in except }
        ids.forEach { if (keyPackages[it].isNullOrEmpty()) throw MarmotKitException.MissingKeyPackage(npubOf(it) ?: it) }
        return ids
    }

    /** Adds members through one commit: a system entry each, and a pending invite for local ones. */
    private fun StandInNetwork.addMembers(group: StandInGroup, inviter: StandInAccount, ids: List<String>): SendSummaryFfi {
        val summary = commit(group, inviter.idHex, "add ${ids.joinToString(",")}")
        val entries = mutableListOf<String>()
        for (id in ids) {
            group.members += id
            val entry = systemEvent(group, inviter.idHex, "member_added", "${memberLabel(inviter.idHex)} added ${memberLabel(id)}", subject = id)
            entries += entry.idHex
            val invitee = accounts[id] ?: continue
            val welcomeId = StandInKeys.sha256Hex("welcome:${group.idHex}:$id:${entry.idHex}")
            // The invitee sees the group from the entry that adds it.
            group.views[id] = StandInView(entry.seq, inviter.idHex, welcomeId, pending = true)
            if (invitee.localNotifications) {
                publish(StandInChange.Notification(notification(group, invitee, inviter.idHex, NotificationTriggerFfi.GROUP_INVITE, welcomeId, group.name.ifBlank { null }, entry.createdAt)))
            }
            publish(StandInChange.Event(MarmotEventFfi.WelcomeDeliveryPending(inviter.idHex, inviter.label, group.idHex, welcomeId, id)))
        }
        publish(StandInChange.Timeline(group.idHex, entries, TimelineUpdateTriggerFfi.GROUP_SYSTEM))
        publish(StandInChange.Group(group.idHex, ChatListUpdateTriggerFfi.GROUP_CHANGED))
        return summary
    }

    /** The member leaves: out of the group, its view closed just before its own leave entry. */
    private fun StandInNetwork.leave(group: StandInGroup, view: StandInView, account: StandInAccount, type: String): SendSummaryFfi {
        val summary = commit(group, account.idHex, type)
        group.members.remove(account.idHex)
        group.admins.remove(account.idHex)
        val text = if (type == "invite_declined") "${memberLabel(account.idHex)} declined the invite" else "${memberLabel(account.idHex)} left"
        val entry = systemEvent(group, account.idHex, type, text, subject = account.idHex)
        view.membership = SelfMembershipFfi.LEFT
        view.pending = false
        view.endSeq = entry.seq
        publish(StandInChange.Timeline(group.idHex, listOf(entry.idHex), TimelineUpdateTriggerFfi.GROUP_SYSTEM))
        publish(StandInChange.Group(group.idHex, ChatListUpdateTriggerFfi.GROUP_CHANGED))
        return summary
    }

    private fun StandInNetwork.requireAdmin(group: StandInGroup, account: StandInAccount) {
        if (account.idHex !in group.admins) throw MarmotKitException.NotGroupAdmin(group.idHex)
    }

    override suspend fun createGroup(accountRef: String, name: String, memberRefs: List<String>, description: String?): String = locked {
        val account = account(accountRef)
        val invitees = inviteeIds(memberRefs, listOf(account.idHex))
        val group = StandInGroup(
            idHex = StandInKeys.hex(StandInKeys.randomBytes(32)),
            nostrGroupIdHex = StandInKeys.hex(StandInKeys.randomBytes(32)),
            name = name.trim(),
            description = description?.trim().orEmpty(),
            relays = account.nip65Relays.ifEmpty { relayUrls },
            createdAt = now(),
            blobEndpoints = listOf(AppBlobEndpointFfi(StandInNetwork.LOCATOR_KIND, blobDir.toPath().toUri().toString())),
        )
        group.members += account.idHex
        group.admins += account.idHex
        groups[group.idHex] = group
        group.views[account.idHex] = StandInView(nextSeq(), null, null, pending = false)
        val created = systemEvent(group, account.idHex, "group_created", "${memberLabel(account.idHex)} created the group", name = group.name.ifBlank { null })
        publish(StandInChange.Timeline(group.idHex, listOf(created.idHex), TimelineUpdateTriggerFfi.GROUP_SYSTEM))
        if (invitees.isNotEmpty()) addMembers(group, account, invitees)
        publish(StandInChange.Group(group.idHex, ChatListUpdateTriggerFfi.GROUP_CHANGED))
        audit(account, "create_group", group.idHex, group.name)
        group.idHex
    }

    override suspend fun inviteMembers(accountRef: String, groupIdHex: String, memberRefs: List<String>): SendSummaryFfi = locked {
        val account = account(accountRef)
        val (group, _) = memberViewOf(account, groupIdHex)
        requireAdmin(group, account)
        val ids = inviteeIds(memberRefs, group.members)
        audit(account, "invite_members", group.idHex, ids.joinToString(","))
        if (ids.isEmpty()) SendSummaryFfi(0u, emptyList()) else addMembers(group, account, ids)
    }

    override suspend fun inviteMembersDetailed(accountRef: String, groupIdHex: String, memberRefs: List<String>): GroupMutationResultFfi {
        val summary = inviteMembers(accountRef, groupIdHex, memberRefs)
        return locked { mutation(group(groupIdHex), account(accountRef), summary) }
    }

    override suspend fun acceptGroupInvite(accountRef: String, groupIdHex: String): AppGroupRecordFfi = locked {
        val account = account(accountRef)
        val (group, view) = memberViewOf(account, groupIdHex)
        if (view.pending) {
            view.pending = false
            audit(account, "accept_invite", group.idHex, null)
            publish(StandInChange.Group(group.idHex, ChatListUpdateTriggerFfi.GROUP_CHANGED, setOf(account.idHex)))
            publish(StandInChange.Event(MarmotEventFfi.GroupJoined(account.idHex, account.label, group.idHex)))
        }
        groupRecord(group, view)
    }

    override suspend fun declineGroupInvite(accountRef: String, groupIdHex: String): GroupInviteDeclineResultFfi = locked {
        val account = account(accountRef)
        val (group, view) = memberViewOf(account, groupIdHex)
        if (!view.pending) throw MarmotKitException.Runtime("no pending invite to group $groupIdHex")
        audit(account, "decline_invite", group.idHex, null)
        val summary = leave(group, view, account, "invite_declined")
        GroupInviteDeclineResultFfi(groupRecord(group, view), summary)
    }

    override suspend fun leaveGroup(accountRef: String, groupIdHex: String): SendSummaryFfi = locked {
        val account = account(accountRef)
        val (group, view) = memberViewOf(account, groupIdHex)
        // An admin steps down first while others remain, so the group keeps its admins in order.
        if (account.idHex in group.admins && group.members.size > 1) throw MarmotKitException.AdminCannotSelfRemove(group.idHex)
        audit(account, "leave_group", group.idHex, null)
        leave(group, view, account, "member_left")
    }

    override suspend fun deleteGroupLocal(accountRef: String, groupIdHex: String): Boolean = locked {
        val account = account(accountRef)
        val group = groups[groupIdHex.lowercase()] ?: return@locked false
        val view = group.views[account.idHex]?.takeUnless { it.deletedLocally } ?: return@locked false
        // A sole member takes the group with it; otherwise only this device forgets it.
        if (group.members.singleOrNull() == account.idHex) {
            group.members.clear()
            group.admins.clear()
            view.membership = SelfMembershipFfi.LEFT
        }
        view.deletedLocally = true
        audit(account, "delete_group_local", group.idHex, null)
        publish(StandInChange.Group(group.idHex, ChatListUpdateTriggerFfi.GROUP_CHANGED, setOf(account.idHex)))
        true
    }

    override suspend fun removeMembers(accountRef: String, groupIdHex: String, memberRefs: List<String>): SendSummaryFfi = locked {
        val account = account(accountRef)
        val (group, _) = memberViewOf(account, groupIdHex)
        requireAdmin(group, account)
        val ids = memberRefs.map { parseMemberId(it) ?: throw MarmotKitException.InvalidIdentity("not an npub or hex public key: $it") }.distinct()
        ids.forEach { id ->
            if (id == account.idHex) throw MarmotKitException.AdminCannotSelfRemove(group.idHex)
            if (id !in group.members) throw MarmotKitException.MemberNotInGroup(group.idHex, id)
        }
        val summary = commit(group, account.idHex, "remove ${ids.joinToString(",")}")
        val entries = ids.map { id ->
            group.members.remove(id)
            group.admins.remove(id)
            val entry = systemEvent(group, account.idHex, "member_removed", "${memberLabel(account.idHex)} removed ${memberLabel(id)}", subject = id)
            // A removed local account still sees the entry that removes it, and nothing after.
            group.views[id]?.let { v ->
                v.membership = SelfMembershipFfi.REMOVED
                v.pending = false
                v.endSeq = entry.seq + 1
            }
            entry.idHex
        }
        audit(account, "remove_members", group.idHex, ids.joinToString(","))
        publish(StandInChange.Timeline(group.idHex, entries, TimelineUpdateTriggerFfi.GROUP_SYSTEM))
        publish(StandInChange.Group(group.idHex, ChatListUpdateTriggerFfi.GROUP_CHANGED))
        summary
    }

    override suspend fun removeMembersDetailed(accountRef: String, groupIdHex: String, memberRefs: List<String>): GroupMutationResultFfi {
        val summary = removeMembers(accountRef, groupIdHex, memberRefs)
        return locked { mutation(group(groupIdHex), account(accountRef), summary) }
    }

    /** Promotes or demotes one member through a commit with a system entry. */
    private fun StandInNetwork.setAdmin(account: StandInAccount, group: StandInGroup, id: String, admin: Boolean): SendSummaryFfi {
        val summary = commit(group, account.idHex, if (admin) "promote $id" else "demote $id")
        if (admin) group.admins += id else group.admins -= id
        val text = when {
            admin -> "${memberLabel(account.idHex)} made ${memberLabel(id)} an admin"
            id == account.idHex -> "${memberLabel(id)} stepped down as admin"
            else -> "${memberLabel(account.idHex)} removed ${memberLabel(id)} as admin"
        }
        val entry = systemEvent(group, account.idHex, if (admin) "admin_promoted" else "admin_demoted", text, subject = id)
        audit(account, if (admin) "promote_admin" else "demote_admin", group.idHex, id)
        publish(StandInChange.Timeline(group.idHex, listOf(entry.idHex), TimelineUpdateTriggerFfi.GROUP_SYSTEM))
        publish(StandInChange.Group(group.idHex, ChatListUpdateTriggerFfi.GROUP_CHANGED))
        return summary
    }

    override suspend fun promoteAdmin(accountRef: String, groupIdHex: String, memberRef: String): SendSummaryFfi = locked {
        val account = account(accountRef)
        val (group, _) = memberViewOf(account, groupIdHex)
        requireAdmin(group, account)
        val id = parseMemberId(memberRef) ?: throw MarmotKitException.InvalidIdentity("not an npub or hex public key: $memberRef")
        if (id !in group.members) throw MarmotKitException.MemberNotInGroup(group.idHex, id)
        if (id in group.admins) throw MarmotKitException.AlreadyAdmin(group.idHex, id)
        setAdmin(account, group, id, true)
    }

    override suspend fun promoteAdminDetailed(accountRef: String, groupIdHex: String, memberRef: String): GroupMutationResultFfi {
        val summary = promoteAdmin(accountRef, groupIdHex, memberRef)
        return locked { mutation(group(groupIdHex), account(accountRef), summary) }
    }

    override suspend fun demoteAdmin(accountRef: String, groupIdHex: String, memberRef: String): SendSummaryFfi = locked {
        val account = account(accountRef)
        val (group, _) = memberViewOf(account, groupIdHex)
        requireAdmin(group, account)
        val id = parseMemberId(memberRef) ?: throw MarmotKitException.InvalidIdentity("not an npub or hex public key: $memberRef")
        if (id !in group.members) throw MarmotKitException.MemberNotInGroup(group.idHex, id)
        if (id !in group.admins) throw MarmotKitException.NotAdmin(group.idHex, id)
        if (group.admins.size == 1) throw MarmotKitException.WouldRemoveLastAdmin(group.idHex)
        setAdmin(account, group, id, false)
    }

    override suspend fun demoteAdminDetailed(accountRef: String, groupIdHex: String, memberRef: String): GroupMutationResultFfi {
        val summary = demoteAdmin(accountRef, groupIdHex, memberRef)
        return locked { mutation(group(groupIdHex), account(accountRef), summary) }
    }

    override suspend fun selfDemoteAdmin(accountRef: String, groupIdHex: String): SendSummaryFfi = locked {
        val account = account(accountRef)
        val (group, _) = memberViewOf(account, groupIdHex)
        if (account.idHex !in group.admins) throw MarmotKitException.NotAdmin(group.idHex, account.idHex)
        // The last admin of a group with other members must hand the role on first.
        if (group.admins.size == 1 && group.members.size > 1) throw MarmotKitException.WouldRemoveLastAdmin(group.idHex)
        setAdmin(account, group, account.idHex, false)
    }

    override suspend fun selfDemoteAdminDetailed(accountRef: String, groupIdHex: String): GroupMutationResultFfi {
        val summary = selfDemoteAdmin(accountRef, groupIdHex)
        return locked { mutation(group(groupIdHex), account(accountRef), summary) }
    }

    override suspend fun updateGroupProfile(accountRef: String, groupIdHex: String, name: String?, description: String?): SendSummaryFfi = locked {
        val account = account(accountRef)
        val (group, _) = memberViewOf(account, groupIdHex)
        requireAdmin(group, account)
        val summary = commit(group, account.idHex, "profile")
        val entries = mutableListOf<String>()
        val newName = name?.trim()
        if (newName != null && newName != group.name) {
            val old = group.name
            group.name = newName
            entries += systemEvent(group, account.idHex, "name_changed", "${memberLabel(account.idHex)} renamed the group to \"$newName\"", name = newName, oldName = old).idHex
        }
        val newDescription = description?.trim()
        if (newDescription != null && newDescription != group.description) {
            group.description = newDescription
            entries += systemEvent(group, account.idHex, "description_changed", "${memberLabel(account.idHex)} changed the group description").idHex
        }
        audit(account, "update_group_profile", group.idHex, newName)
        publish(StandInChange.Timeline(group.idHex, entries, TimelineUpdateTriggerFfi.GROUP_SYSTEM))
        publish(StandInChange.Group(group.idHex, ChatListUpdateTriggerFfi.GROUP_CHANGED))
        summary
    }

    override suspend fun updateGroupAvatarUrl(accountRef: String, groupIdHex: String, url: String?, dim: String?, thumbhash: String?): SendSummaryFfi = locked {
        val account = account(accountRef)
        val (group, _) = memberViewOf(account, groupIdHex)
        requireAdmin(group, account)
        val summary = commit(group, account.idHex, "avatar")
        group.avatarUrl = url?.trim()?.takeIf(String::isNotEmpty)
        group.avatarDim = dim
        group.avatarThumbhash = thumbhash
        group.imageHashHex = group.avatarUrl?.let(StandInKeys::sha256Hex)
        val text = if (group.avatarUrl == null) "${memberLabel(account.idHex)} removed the group image" else "${memberLabel(account.idHex)} changed the group image"
        val entry = systemEvent(group, account.idHex, "avatar_changed", text)
        audit(account, "update_group_avatar", group.idHex, group.avatarUrl)
        publish(StandInChange.Timeline(group.idHex, listOf(entry.idHex), TimelineUpdateTriggerFfi.GROUP_SYSTEM))
        publish(StandInChange.Group(group.idHex, ChatListUpdateTriggerFfi.GROUP_CHANGED))
        summary
    }

    override suspend fun updateMessageRetention(accountRef: String, groupIdHex: String, disappearingMessageSecs: ULong): SendSummaryFfi = locked {
        val account = account(accountRef)
        val (group, _) = memberViewOf(account, groupIdHex)
        requireAdmin(group, account)
        val summary = commit(group, account.idHex, "retention $disappearingMessageSecs")
        val old = group.retentionSecs
        group.retentionSecs = disappearingMessageSecs
        val text = if (disappearingMessageSecs == 0UL) {
            "${memberLabel(account.idHex)} turned off disappearing messages"
        } else {
            "${memberLabel(account.idHex)} set messages to disappear after $disappearingMessageSecs seconds"
        }
        val entry = systemEvent(group, account.idHex, "retention_changed", text, oldRetention = old, newRetention = disappearingMessageSecs)
        audit(account, "update_retention", group.idHex, disappearingMessageSecs.toString())
        publish(StandInChange.Timeline(group.idHex, listOf(entry.idHex), TimelineUpdateTriggerFfi.GROUP_SYSTEM))
        publish(StandInChange.Group(group.idHex, ChatListUpdateTriggerFfi.GROUP_CHANGED))
        summary
    }

    override suspend fun setGroupArchived(accountRef: String, groupIdHex: String, archived: Boolean): AppGroupRecordFfi = locked {
        val account = account(accountRef)
        val (group, view) = viewOf(account, groupIdHex)
        view.archived = archived
        publish(StandInChange.Group(group.idHex, ChatListUpdateTriggerFfi.GROUP_CHANGED, setOf(account.idHex)))
        groupRecord(group, view)
    }

    override suspend fun groupDetails(accountRef: String, groupIdHex: String): GroupDetailsFfi = locked {
        val account = account(accountRef)
        details(viewOf(account, groupIdHex).first, account)
    }

    override suspend fun groupMembers(accountRef: String, groupIdHex: String): List<AppGroupMemberRecordFfi> = locked {
        val (group, _) = viewOf(account(accountRef), groupIdHex)
        group.members.map { id -> AppGroupMemberRecordFfi(id, accounts[id]?.label, id in accounts) }
    }

    override suspend fun groupManagementState(accountRef: String, groupIdHex: String): GroupManagementStateFfi = locked {
        val account = account(accountRef)
        managementState(viewOf(account, groupIdHex).first, account)
    }

    override suspend fun groupMlsState(accountRef: String, groupIdHex: String): AppGroupMlsStateFfi = locked {
        val (group, _) = viewOf(account(accountRef), groupIdHex)
        AppGroupMlsStateFfi(group.idHex, group.epoch, group.members.size.toUInt(), emptyList())
    }

    override suspend fun retryGroupConvergence(accountRef: String, groupIdHex: String): SendSummaryFfi = locked {
        memberViewOf(account(accountRef), groupIdHex)
        // Commits apply at once in the local network, so nothing is ever left to converge.
        SendSummaryFfi(0u, emptyList())
    }

    override suspend fun replaceEncryptedMediaBlobEndpoints(accountRef: String, groupIdHex: String, endpoints: List<AppBlobEndpointFfi>): SendSummaryFfi = locked {
        val account = account(accountRef)
        val (group, _) = memberViewOf(account, groupIdHex)
        requireAdmin(group, account)
        endpoints.forEach {
            if (it.locatorKind != StandInNetwork.LOCATOR_KIND) throw MarmotKitException.Publish("unsupported locator kind ${it.locatorKind}")
        }
        group.blobEndpoints = endpoints
        publish(StandInChange.Group(group.idHex, ChatListUpdateTriggerFfi.GROUP_CHANGED))
        commit(group, account.idHex, "blob endpoints")
    }

    // ---- messages --------------------------------------------------------------------------------

    /** Stores a chat message and hands it to the group's other local accounts. */
    private fun StandInNetwork.sendChat(
        accountRef: String,
        groupIdHex: String,
        text: String,
        extraTags: List<List<String>>,
        media: List<MediaAttachmentReferenceFfi>,
        action: String,
    ): SendSummaryFfi {
        val account = account(accountRef)
        val (group, view) = memberViewOf(account, groupIdHex)
        // nostr:npub mentions of group members become "p" tags.
        val mentioned = Regex("nostr:(npub1[02-9ac-hj-np-z]+)").findAll(text)
            .mapNotNull { parseMemberId(it.groupValues[1]) }.filter { it in group.members }.map { listOf("p", it) }.toList()
        val event = append(group, account.idHex, StandInKinds.CHAT, text, (extraTags + mentioned).distinct(), media = media)
        // Own messages count as read.
        view.lastReadSeq = event.seq
        view.lastReadIdHex = event.idHex
        view.lastReadAt = event.createdAt
        audit(account, action, group.idHex, text)
        publish(StandInChange.Timeline(group.idHex, listOf(event.idHex), TimelineUpdateTriggerFfi.NEW_MESSAGE))
        for ((id, other) in group.views) {
            val receiver = accounts[id] ?: continue
            if (id == account.idHex || other.deletedLocally || other.membership != SelfMembershipFfi.MEMBER || !visible(other, event)) continue
            val received = ReceivedMessageFfi(event.idHex, group.idHex, event.sender, displayName(event.sender), text, contentTokens(text), event.kind, event.tags.map(::MessageTagFfi), event.createdAt)
            publish(StandInChange.Event(MarmotEventFfi.MessageReceived(RuntimeMessageReceivedFfi(receiver.idHex, receiver.label, received))))
            if (receiver.localNotifications && !other.pending) {
                val preview = text.ifBlank { media.firstOrNull()?.fileName }
                publish(StandInChange.Notification(notification(group, receiver, account.idHex, NotificationTriggerFfi.NEW_MESSAGE, event.idHex, preview, event.createdAt, isMention = event.tags.any { it.size >= 2 && it[0] == "p" && it[1] == id })))
            }
        }
        return SendSummaryFfi(group.relays.size.toUInt(), listOf(event.idHex))
    }

    private fun StandInNetwork.notification(
        group: StandInGroup,
        receiver: StandInAccount,
        senderIdHex: String,
        trigger: NotificationTriggerFfi,
        messageIdHex: String?,
        preview: String?,
        createdAt: ULong,
        isMention: Boolean = false,
        reactionEmoji: String? = null,
        reactedToPreview: String? = null,
    ) = NotificationUpdateFfi(
        notificationKey = "${receiver.idHex}:${messageIdHex ?: group.idHex}",
        conversationKey = "${receiver.idHex}:${group.idHex}",
        trigger = trigger,
        accountRef = receiver.label,
        accountIdHex = receiver.idHex,
        groupIdHex = group.idHex,
        groupName = group.name.ifBlank { null },
        isDm = group.isDm,
        isMention = isMention,
        messageIdHex = messageIdHex,
        sender = NotificationUserFfi(senderIdHex, displayName(senderIdHex), profiles[senderIdHex]?.picture),
        receiver = NotificationUserFfi(receiver.idHex, displayName(receiver.idHex), profiles[receiver.idHex]?.picture),
        previewText = preview,
        reactionEmoji = reactionEmoji,
        reactedToPreview = reactedToPreview,
        timestampMs = createdAt.toLong() * 1000,
        isFromSelf = senderIdHex == receiver.idHex,
    )

    /** A visible event of the group by id, else an error naming it. */
    private fun StandInNetwork.target(group: StandInGroup, view: StandInView, idHex: String): StandInEvent =
        group.event(idHex)?.takeIf { visible(view, it) } ?: throw MarmotKitException.Runtime("unknown message $idHex")

    override suspend fun sendText(accountRef: String, groupIdHex: String, text: String): SendSummaryFfi = locked {
        sendChat(accountRef, groupIdHex, text, emptyList(), emptyList(), "send_text")
    }

    override suspend fun replyToMessage(accountRef: String, groupIdHex: String, targetMessageId: String, text: String): SendSummaryFfi = locked {
        val (group, view) = memberViewOf(account(accountRef), groupIdHex)
        val target = target(group, view, targetMessageId)
        sendChat(accountRef, groupIdHex, text, listOf(listOf("e", target.idHex, "", "reply"), listOf("p", target.sender)), emptyList(), "reply")
    }

    override suspend fun sendMediaAttachments(
        accountRef: String,
        groupIdHex: String,
        attachments: List<MediaAttachmentReferenceFfi>,
        caption: String?,
    ): SendSummaryFfi = locked {
        if (attachments.isEmpty()) throw MarmotKitException.Runtime("no attachments to send")
        sendChat(accountRef, groupIdHex, caption.orEmpty(), attachments.map(::imetaTag), attachments, "send_media")
    }

    override suspend fun sendMediaReference(accountRef: String, groupIdHex: String, reference: MediaAttachmentReferenceFfi, caption: String?): SendSummaryFfi =
        sendMediaAttachments(accountRef, groupIdHex, listOf(reference), caption)

    override suspend fun editMessage(accountRef: String, groupIdHex: String, targetMessageId: String, content: String): SendSummaryFfi = locked {
        val account = account(accountRef)
        val (group, view) = memberViewOf(account, groupIdHex)
        val target = target(group, view, targetMessageId)
        if (target.kind != StandInKinds.CHAT || target.sender != account.idHex) {
            throw MarmotKitException.Runtime("only your own messages can be edited")
        }
        val edit = append(group, account.idHex, StandInKinds.EDIT, content, listOf(listOf("e", target.idHex)))
        audit(account, "edit_message", group.idHex, content)
        publish(StandInChange.Timeline(group.idHex, listOf(target.idHex, edit.idHex), TimelineUpdateTriggerFfi.MESSAGE_EDITED_OR_REPROJECTED))
        SendSummaryFfi(group.relays.size.toUInt(), listOf(edit.idHex))
    }

    override suspend fun deleteMessage(accountRef: String, groupIdHex: String, targetMessageId: String): SendSummaryFfi = locked {
        val account = account(accountRef)
        val (group, view) = memberViewOf(account, groupIdHex)
        val target = target(group, view, targetMessageId)
        // Authors delete their own messages; admins may delete anyone's.
        if (target.sender != account.idHex) requireAdmin(group, account)
        val deletion = append(group, account.idHex, StandInKinds.DELETION, "", listOf(listOf("e", target.idHex)))
        audit(account, "delete_message", group.idHex, target.idHex)
        val affected = if (target.kind == StandInKinds.REACTION) target.targets else listOf(target.idHex)
        publish(StandInChange.Timeline(group.idHex, affected, TimelineUpdateTriggerFfi.MESSAGE_DELETED))
        SendSummaryFfi(group.relays.size.toUInt(), listOf(deletion.idHex))
    }

    override suspend fun reactToMessage(accountRef: String, groupIdHex: String, targetMessageId: String, emoji: String): SendSummaryFfi = locked {
        val account = account(accountRef)
        val (group, view) = memberViewOf(account, groupIdHex)
        val target = target(group, view, targetMessageId)
        val reaction = append(group, account.idHex, StandInKinds.REACTION, emoji, listOf(listOf("e", target.idHex), listOf("p", target.sender), listOf("k", target.kind.toString())))
        audit(account, "react", group.idHex, emoji)
        publish(StandInChange.Timeline(group.idHex, listOf(target.idHex), TimelineUpdateTriggerFfi.REACTION_ADDED))
        // The author of the message hears about the reaction, when it is another local account.
        val author = accounts[target.sender]
        val authorView = group.views[target.sender]
        if (author != null && author != account && authorView != null && author.localNotifications &&
            authorView.membership == SelfMembershipFfi.MEMBER && !authorView.deletedLocally
        ) {
            val text = latestText(group, target)
            publish(StandInChange.Notification(notification(group, author, account.idHex, NotificationTriggerFfi.NEW_MESSAGE, reaction.idHex, emoji, reaction.createdAt, reactionEmoji = emoji, reactedToPreview = text)))
        }
        SendSummaryFfi(group.relays.size.toUInt(), listOf(reaction.idHex))
    }

    override suspend fun unreactFromMessage(accountRef: String, groupIdHex: String, targetMessageId: String): SendSummaryFfi = locked {
        val account = account(accountRef)
        val (group, view) = memberViewOf(account, groupIdHex)
        val target = target(group, view, targetMessageId)
        val mine = reactions(group, view, target).userReactions.filter { it.sender == account.idHex }
        if (mine.isEmpty()) throw MarmotKitException.Runtime("no reaction of yours on $targetMessageId")
        val deletion = append(group, account.idHex, StandInKinds.DELETION, "", mine.map { listOf("e", it.reactionMessageIdHex) })
        audit(account, "unreact", group.idHex, null)
        publish(StandInChange.Timeline(group.idHex, listOf(target.idHex), TimelineUpdateTriggerFfi.REACTION_REMOVED))
        SendSummaryFfi(group.relays.size.toUInt(), listOf(deletion.idHex))
    }

    override fun messages(accountRef: String, groupIdHex: String?, limit: UInt?): List<AppMessageRecordFfi> = locked {
        val account = account(accountRef)
        val sources = if (groupIdHex != null) listOf(viewOf(account, groupIdHex)) else {
            groups.values.mapNotNull { g -> g.views[account.idHex]?.takeUnless { it.deletedLocally }?.let { g to it } }
        }
        val all = sources.flatMap { (g, v) ->
            g.events.filter { it.kind != StandInKinds.GROUP_SYSTEM && visible(v, it) }.map { g to it }
        }.sortedWith(compareBy({ it.second.createdAt }, { it.second.seq }))
        all.takeLast(limit?.toInt()?.takeIf { it >= 0 } ?: all.size).map { (g, e) -> messageRecord(g, account, e) }
    }

    override fun timelineMessages(accountRef: String, query: TimelineMessageQueryFfi): TimelinePageFfi = locked {
        page(account(accountRef), query)
    }

    override fun parseMarkdown(text: String): MarkdownDocumentFfi = StandInMarkdown.parse(text)

    // ---- read state ------------------------------------------------------------------------------

    override fun chatList(accountRef: String, includeArchived: Boolean): List<ChatListRowFfi> = locked {
        chatList(account(accountRef), includeArchived)
    }

    override fun initializeChatReadState(accountRef: String, groupIdHex: String): ChatListRowFfi = locked {
        val account = account(accountRef)
        val (group, view) = viewOf(account, groupIdHex)
        // A chat without a read mark starts read up to its newest message.
        if (view.lastReadIdHex == null) {
            group.events.lastOrNull { it.kind == StandInKinds.CHAT && visible(view, it) }?.let { last ->
                view.lastReadSeq = last.seq
                view.lastReadIdHex = last.idHex
                view.lastReadAt = last.createdAt
                publish(StandInChange.Group(group.idHex, ChatListUpdateTriggerFfi.READ_STATE_CHANGED, setOf(account.idHex)))
            }
        }
        chatRow(group, view, account)
    }

    override fun markTimelineMessageRead(accountRef: String, groupIdHex: String, messageIdHex: String): ChatListRowFfi = locked {
        val account = account(accountRef)
        val (group, view) = viewOf(account, groupIdHex)
        val event = target(group, view, messageIdHex)
        // The read mark only moves forward.
        if (event.seq > view.lastReadSeq) {
            view.lastReadSeq = event.seq
            view.lastReadIdHex = event.idHex
            view.lastReadAt = event.createdAt
            publish(StandInChange.Group(group.idHex, ChatListUpdateTriggerFfi.READ_STATE_CHANGED, setOf(account.idHex)))
        }
        chatRow(group, view, account)
    }

    override fun accountUnreadSummary(): List<AccountUnreadFfi> = locked {
        accounts.values.map { account -> AccountUnreadFfi(account.idHex, chatList(account, true).sumOf { it.unreadCount }) }
    }

    override suspend fun catchUpAccounts() = locked {
        // Every message reaches its local recipients when it is sent; there is no backlog to fetch.
        Unit
    }

    override suspend fun secureDeleteExpired(accountRef: String, groupIdHex: String): SecureDeleteExpiredResultFfi = locked {
        val account = account(accountRef)
        val (group, _) = viewOf(account, groupIdHex)
        if (group.retentionSecs == 0UL) return@locked SecureDeleteExpiredResultFfi(0UL, emptyList())
        val cutoff = now().let { if (it > group.retentionSecs) it - group.retentionSecs else 0UL }
        val expired = group.events.filter { it.kind != StandInKinds.GROUP_SYSTEM && it.createdAt < cutoff }
        if (expired.isEmpty()) return@locked SecureDeleteExpiredResultFfi(0UL, emptyList())
        group.events.removeAll(expired.toSet())
        audit(account, "secure_delete_expired", group.idHex, expired.size.toString())
        publish(StandInChange.Timeline(group.idHex, emptyList(), TimelineUpdateTriggerFfi.SNAPSHOT_REFRESH, removedIds = expired.filter(::isTimelineKind).map { it.idHex }))
        publish(StandInChange.Group(group.idHex, ChatListUpdateTriggerFfi.GROUP_CHANGED))
        SecureDeleteExpiredResultFfi(expired.size.toULong(), expired.flatMap { e -> e.media.map { it.ciphertextSha256 } })
    }

    // ---- media -------------------------------------------------------------------------------------

    override suspend fun uploadMedia(accountRef: String, groupIdHex: String, request: MediaUploadRequestFfi): MediaUploadResultFfi {
        val results = locked {
            val account = account(accountRef)
            val (group, _) = memberViewOf(account, groupIdHex)
            request.attachments.map { storeBlob(group, it) }.also { audit(account, "upload_media", group.idHex, null) }
        }
        val sent = if (request.send) sendMediaAttachments(accountRef, groupIdHex, results.map { it.reference }, request.caption) else null
        return MediaUploadResultFfi(results, sent)
    }

    override suspend fun downloadMedia(accountRef: String, groupIdHex: String, reference: MediaAttachmentReferenceFfi): MediaDownloadResultFfi = locked {
        val (group, _) = viewOf(account(accountRef), groupIdHex)
        val plaintext = loadBlob(group, reference)
        MediaDownloadResultFfi(plaintext, reference.fileName, reference.mediaType, plaintext.size.toULong())
    }

    override fun listMedia(accountRef: String, groupIdHex: String, limit: UInt?): List<MediaRecordFfi> = locked {
        val account = account(accountRef)
        val (group, view) = viewOf(account, groupIdHex)
        val records = group.events.filter { it.kind == StandInKinds.CHAT && it.media.isNotEmpty() && visible(view, it) }
            .filter { e -> group.events.none { it.kind == StandInKinds.DELETION && e.idHex in it.targets } }
            .asReversed()
            .flatMap { e ->
                e.media.mapIndexed { i, ref ->
                    MediaRecordFfi(e.idHex, i.toUInt(), if (e.sender == account.idHex) "sent" else "received", group.idHex, e.sender, ref, e.content.ifBlank { null }, e.createdAt, e.createdAt)
                }
            }
        records.take(limit?.toInt()?.takeIf { it >= 0 } ?: records.size)
    }

    // ---- notifications and push ------------------------------------------------------------------

    override fun notificationSettings(accountRef: String): NotificationSettingsFfi = locked { notificationSettings(account(accountRef)) }

    override fun setLocalNotificationsEnabled(accountRef: String, enabled: Boolean): NotificationSettingsFfi = locked {
        val account = account(accountRef)
        account.localNotifications = enabled
        notificationSettings(account)
    }

    override suspend fun setNativePushEnabled(accountRef: String, enabled: Boolean): NotificationSettingsFfi = locked {
        val account = account(accountRef)
        account.nativePush = enabled
        // Turning push on shares the registration with the account's groups from now on.
        if (enabled) account.push = account.push?.copy(lastSharedAtMs = System.currentTimeMillis())
        notificationSettings(account)
    }

    override suspend fun upsertPushRegistration(
        accountRef: String,
        platform: PushPlatformFfi,
        rawToken: String,
        serverPubkeyHex: String,
        relayHint: String?,
    ): PushRegistrationFfi = locked {
        val account = account(accountRef)
        if (rawToken.isBlank()) throw MarmotKitException.Runtime("empty push token")
        if (StandInKeys.unhex(serverPubkeyHex)?.size != 32) throw MarmotKitException.InvalidHex(serverPubkeyHex)
        val nowMs = System.currentTimeMillis()
        val registration = PushRegistrationFfi(
            accountRef = account.label,
            accountIdHex = account.idHex,
            platform = platform,
            tokenFingerprint = StandInKeys.sha256Hex(rawToken).take(16),
            serverPubkeyHex = serverPubkeyHex.lowercase(),
            relayHint = relayHint,
            createdAtMs = account.push?.createdAtMs ?: nowMs,
            updatedAtMs = nowMs,
            lastSharedAtMs = if (account.nativePush) nowMs else account.push?.lastSharedAtMs,
        )
        account.push = registration
        audit(account, "upsert_push_registration", null, registration.tokenFingerprint)
        registration
    }

    override suspend fun clearPushRegistration(accountRef: String) = locked {
        val account = account(accountRef)
        account.push = null
        audit(account, "clear_push_registration", null, null)
    }

    override fun pushRegistration(accountRef: String): PushRegistrationFfi? = locked { account(accountRef).push }

    override suspend fun groupPushDebugInfo(accountRef: String, groupIdHex: String): GroupPushDebugInfoFfi = locked {
        val account = account(accountRef)
        val (group, _) = viewOf(account, groupIdHex)
        val members = group.members.toList()
        // Tokens of members that registered and turned push on; all of them are on this device.
        val tokens = members.mapIndexedNotNull { leaf, id ->
            val member = accounts[id]
            val push = member?.push?.takeIf { member.nativePush } ?: return@mapIndexedNotNull null
            GroupPushTokenDebugEntryFfi(id, leaf.toUInt(), push.platform, push.tokenFingerprint, push.serverPubkeyHex, push.relayHint != null, true, true, true, push.updatedAtMs)
        }
        val myLeaf = members.indexOf(account.idHex).takeIf { it >= 0 }?.toUInt()
        GroupPushDebugInfoFfi(
            totalTokenCount = tokens.size.toUInt(),
            activeTokenCount = tokens.size.toUInt(),
            staleTokenCount = 0u,
            missingRelayHintCount = tokens.count { !it.hasRelayHint }.toUInt(),
            lastTokenListUpdatedAtMs = tokens.maxOfOrNull { it.updatedAtMs },
            localRegistration = LocalPushRegistrationDebugFfi(
                registered = account.push != null,
                shareable = account.push != null && account.nativePush,
                localNotificationsEnabled = account.localNotifications,
                nativePushEnabled = account.nativePush,
                localLeafIndex = myLeaf,
                localTokenCached = account.push != null,
            ),
            tokens = tokens,
        )
    }

    // ---- settings: audit logs and telemetry --------------------------------------------------------

    override fun auditLogSettings(): AuditLogSettingsFfi = locked { auditSettings }

    override suspend fun setAuditLogSettings(settings: AuditLogSettingsFfi): AuditLogSettingsFfi = locked {
        val wasEnabled = auditSettings.enabled
        auditSettings = settings
        // Switching on opens a log per account with its first line.
        if (settings.enabled && !wasEnabled) accounts.values.forEach { audit(it, "audit_log_enabled", null, settings.dataMode.name) }
        auditSettings
    }

    override fun auditLogFiles(): List<AuditLogFileFfi> = locked {
        auditDir.listFiles { f -> f.isFile && f.name.endsWith(".log") }.orEmpty().sortedBy { it.name }.map { f ->
            val id = f.name.removeSuffix(".log")
            AuditLogFileFfi(accounts[id]?.label ?: id, f.absolutePath, f.name, f.length().toULong(), f.lastModified().toULong())
        }
    }

    override suspend fun deleteAuditLogFile(path: String): AuditLogDeleteResultFfi = locked {
        val file = File(path).canonicalFile
        if (file.parentFile != auditDir.canonicalFile || !file.name.endsWith(".log")) throw MarmotKitException.Io("not an audit log: $path")
        if (file.exists() && !file.delete()) throw MarmotKitException.Io("could not delete $path")
        AuditLogDeleteResultFfi(auditSettings.enabled)
    }

    override fun setAuditLogTrackerConfig(config: AuditLogTrackerConfigFfi): AuditLogTrackerConfigFfi = locked {
        auditTracker = config
        config
    }

    override fun relayTelemetrySettings(): RelayTelemetrySettingsFfi = locked { telemetry }

    override suspend fun setRelayTelemetrySettings(settings: RelayTelemetrySettingsFfi): RelayTelemetrySettingsFfi = locked {
        if (settings.exportIntervalSeconds == 0UL) throw MarmotKitException.Runtime("export interval must be at least one second")
        telemetry = settings
        telemetry
    }

    override suspend fun setRelayTelemetryRuntimeConfig(config: RelayTelemetryRuntimeConfigFfi) = locked {
        telemetryRuntime = config
    }

    override fun telemetryInstallId(): String = locked { telemetryInstallId }

    // ---- lifecycle -----------------------------------------------------------------------------------

    override suspend fun start() = synchronized(net) { net.stopping = false }

    override suspend fun shutdown() = synchronized(net) { net.stopping = true }

    override fun isStopping(): Boolean = synchronized(net) { net.stopping }

    // ---- subscriptions ---------------------------------------------------------------------------------

    override suspend fun subscribeChatList(accountRef: String, includeArchived: Boolean): ChatListSubscription = locked {
        StandInChatListSubscription(this, account(accountRef), includeArchived)
    }

    override suspend fun subscribeChats(accountRef: String, includeArchived: Boolean): ChatsSubscription = locked {
        StandInChatsSubscription(this, account(accountRef), includeArchived)
    }

    override suspend fun subscribeGroupState(accountRef: String, groupIdHex: String): GroupStateSubscription = locked {
        val account = account(accountRef)
        val (group, _) = viewOf(account, groupIdHex)
        StandInGroupStateSubscription(this, account, group.idHex)
    }

    override suspend fun subscribeTimelineMessages(accountRef: String, groupIdHex: String?, limit: UInt?): TimelineMessagesSubscription = locked {
        val account = account(accountRef)
        val id = groupIdHex?.let { viewOf(account, it).first.idHex }
        StandInTimelineSubscription(this, account, id, limit)
    }

    override suspend fun subscribeNotifications(): NotificationsSubscription = locked { StandInNotificationsSubscription(this) }

    override fun subscribeEvents(): EventsSubscription = locked { StandInEventsSubscription(this) }

    override suspend fun startAgentTextStream(accountRef: String, groupIdHex: String, streamIdHex: String?, quicCandidates: List<String>): AgentStreamStartFfi = locked {
        val (group, _) = memberViewOf(account(accountRef), groupIdHex)
        val id = streamIdHex ?: StandInKeys.hex(StandInKeys.randomBytes(16))
        agentStreams.getOrPut(id) { StandInAgentStream(id, group.idHex) }
        AgentStreamStartFfi(id)
    }

    override suspend fun watchAgentTextStream(
        accountRef: String,
        groupIdHex: String,
        streamIdHex: String?,
        serverCertDer: ByteArray?,
        insecureLocal: Boolean,
    ): AgentStreamSubscription = locked {
        val (group, _) = viewOf(account(accountRef), groupIdHex)
        val stream = streamIdHex?.let(agentStreams::get)?.takeIf { it.groupIdHex == group.idHex }
            ?: throw MarmotKitException.Runtime("unknown agent stream $streamIdHex")
        StandInAgentStreamSubscription(this, stream)
    }
}
