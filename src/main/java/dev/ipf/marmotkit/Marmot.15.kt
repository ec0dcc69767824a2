package dev.ipf.marmotkit

import com.sun.jna.Pointer

/**
 * Wraps one native Marmot object held by pointer. Every member is a thin suspend wrapper that
 * hands this and its arguments, unchanged, to a top-level helper. No argument is checked in this
 * class, so empty strings, empty lists and out-of-range numbers all reach the helpers as given. As
 * an AutoCloseable it can be scoped with use { }.
 */
open class Marmot(
    private val pointer: Pointer
) : Disposable, AutoCloseable, MarmotInterface {

    @Throws(MarmotKitException::class)
    override suspend fun `demoteAdmin`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String, `memberRef`: kotlin.String): SendSummaryFfi {
        return demoteAdminSuspendImpl(this, `accountRef`, `groupIdHex`, `memberRef`)
    }

    @Throws(MarmotKitException::class)
    override suspend fun `demoteAdminDetailed`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String, `memberRef`: kotlin.String): GroupMutationResultFfi {
        return demoteAdminDetailedSuspendImpl(this, `accountRef`, `groupIdHex`, `memberRef`)
    }

    @Throws(MarmotKitException::class)
    override suspend fun `downloadGroupBlossomImage`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String): kotlin.ByteArray {
        return downloadGroupBlossomImageSuspendImpl(this, `accountRef`, `groupIdHex`)
    }

    @Throws(MarmotKitException::class)
    override suspend fun `downloadMedia`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String, `reference`: MediaAttachmentReferenceFfi): MediaDownloadResultFfi {
        return downloadMediaSuspendImpl(this, `accountRef`, `groupIdHex`, `reference`)
    }

    @Throws(MarmotKitException::class)
    override suspend fun `editMessage`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String, `targetMessageId`: kotlin.String, `content`: kotlin.String): SendSummaryFfi {
        return editMessageSuspendImpl(this, `accountRef`, `groupIdHex`, `targetMessageId`, `content`)
    }

    @Throws(MarmotKitException::class)
    override suspend fun `groupDetails`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String): GroupDetailsFfi {
        return groupDetailsSuspendImpl(this, `accountRef`, `groupIdHex`)
    }

    @Throws(MarmotKitException::class)
    override suspend fun `groupManagementState`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String): GroupManagementStateFfi {
        return groupManagementStateSuspendImpl(this, `accountRef`, `groupIdHex`)
    }

    @Throws(MarmotKitException::class)
    override suspend fun `groupMembers`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String): kotlin.collections.List<AppGroupMemberRecordFfi> {
        return groupMembersSuspendImpl(this, `accountRef`, `groupIdHex`)
    }

    @Throws(MarmotKitException::class)
    override suspend fun `groupMlsState`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String): AppGroupMlsStateFfi {
        return groupMlsStateSuspendImpl(this, `accountRef`, `groupIdHex`)
    }

    @Throws(MarmotKitException::class)
    override suspend fun `groupPushDebugInfo`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String): GroupPushDebugInfoFfi {
        return groupPushDebugInfoSuspendImpl(this, `accountRef`, `groupIdHex`)
    }

    @Throws(MarmotKitException::class)
    override suspend fun `inviteMembers`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String, `memberRefs`: kotlin.collections.List<kotlin.String>): SendSummaryFfi {
        return inviteMembersSuspendImpl(this, `accountRef`, `groupIdHex`, `memberRefs`)
    }

    @Throws(MarmotKitException::class)
    override suspend fun `inviteMembersDetailed`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String, `memberRefs`: kotlin.collections.List<kotlin.String>): GroupMutationResultFfi {
        return inviteMembersDetailedSuspendImpl(this, `accountRef`, `groupIdHex`, `memberRefs`)
    }

    @Throws(MarmotKitException::class)
    override suspend fun `leaveGroup`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String): SendSummaryFfi {
        return leaveGroupSuspendImpl(this, `accountRef`, `groupIdHex`)
    }

    @Throws(MarmotKitException::class)
    override suspend fun `login`(`identity`: kotlin.String, `defaultRelays`: kotlin.collections.List<kotlin.String>, `bootstrapRelays`: kotlin.collections.List<kotlin.String>): AccountSummaryFfi? {
        return loginSuspendImpl(this, `identity`, `defaultRelays`, `bootstrapRelays`)
    }

    @Throws(MarmotKitException::class)
    override suspend fun `loginExternalSigner`(`publicKey`: kotlin.String, `signer`: ExternalAccountSignerFfi, `defaultRelays`: kotlin.collections.List<kotlin.String>, `bootstrapRelays`: kotlin.collections.List<kotlin.String>): AccountSummaryFfi? {
        return loginExternalSignerSuspendImpl(this, `publicKey`, `signer`, `defaultRelays`, `bootstrapRelays`)
    }

    @Throws(MarmotKitException::class)
    override suspend fun `postAuditLogFile`(`path`: kotlin.String, `endpoint`: kotlin.String): AuditLogUploadResultFfi {
        return postAuditLogFileSuspendImpl(this, `path`, `endpoint`)
    }

    @Throws(MarmotKitException::class)
    override suspend fun `postAuditLogTrackerUpdate`(): AuditLogTrackerUpdateResultFfi {
        return postAuditLogTrackerUpdateSuspendImpl(this)
    }

    @Throws(MarmotKitException::class)
    override suspend fun `promoteAdmin`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String, `memberRef`: kotlin.String): SendSummaryFfi {
        return promoteAdminSuspendImpl(this, `accountRef`, `groupIdHex`, `memberRef`)
    }

    @Throws(MarmotKitException::class)
    override suspend fun `promoteAdminDetailed`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String, `memberRef`: kotlin.String): GroupMutationResultFfi {
        return promoteAdminDetailedSuspendImpl(this, `accountRef`, `groupIdHex`, `memberRef`)
    }

    /**
     * ULong shows up as a signed long to Java. Values from 2^63 upward read as negative there, for
     * example 2^63 reads as -9223372036854775808.
     */
    @Throws(MarmotKitException::class)
    override suspend fun `publishNewKeyPackage`(`accountRef`: kotlin.String): kotlin.ULong {
        return publishNewKeyPackageAccess(this, `accountRef`)
    }

    @Throws(MarmotKitException::class)
    override suspend fun `publishRelayLists`(`accountRef`: kotlin.String, `defaultRelays`: kotlin.collections.List<kotlin.String>, `bootstrapRelays`: kotlin.collections.List<kotlin.String>) {
        return publishRelayListsSuspendImpl(this, `accountRef`, `defaultRelays`, `bootstrapRelays`)
    }

    @Throws(MarmotKitException::class)
    override suspend fun `publishUserProfile`(`accountRef`: kotlin.String, `profile`: UserProfileMetadataFfi, `defaultRelays`: kotlin.collections.List<kotlin.String>, `bootstrapRelays`: kotlin.collections.List<kotlin.String>): UserProfileMetadataFfi {
        return publishUserProfileSuspendImpl(this, `accountRef`, `profile`, `defaultRelays`, `bootstrapRelays`)
    }

    @Throws(MarmotKitException::class)
    override suspend fun `quarantinedGroups`(`accountRef`: kotlin.String): kotlin.collections.List<AppQuarantinedGroupFfi> {
        return quarantinedGroupsSuspendImpl(this, `accountRef`)
    }

    @Throws(MarmotKitException::class)
    override suspend fun `reactToMessage`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String, `targetMessageId`: kotlin.String, `emoji`: kotlin.String): SendSummaryFfi {
        return reactToMessageSuspendImpl(this, `accountRef`, `groupIdHex`, `targetMessageId`, `emoji`)
    }

    @Throws(MarmotKitException::class)
    override suspend fun `refreshProfile`(`accountIdHex`: kotlin.String, `relays`: kotlin.collections.List<kotlin.String>) {
        return refreshProfileSuspendImpl(this, `accountIdHex`, `relays`)
    }

    @Throws(MarmotKitException::class)
    override suspend fun `registerExternalSigner`(`accountRef`: kotlin.String, `signer`: ExternalAccountSignerFfi) {
        return registerExternalSignerSuspendImpl(this, `accountRef`, `signer`)
    }

    override suspend fun `relayHealth`(): RelayHealthFfi {
        return relayHealthSuspendImpl(this)
    }

    @Throws(MarmotKitException::class)
    override suspend fun `removeAccount`(`accountRef`: kotlin.String) {
        return removeAccountSuspendImpl(this, `accountRef`)
    }

    @Throws(MarmotKitException::class)
    override suspend fun `removeMembers`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String, `memberRefs`: kotlin.collections.List<kotlin.String>): SendSummaryFfi {
        return removeMembersSuspendImpl(this, `accountRef`, `groupIdHex`, `memberRefs`)
    }

    @Throws(MarmotKitException::class)
    override suspend fun `removeMembersDetailed`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String, `memberRefs`: kotlin.collections.List<kotlin.String>): GroupMutationResultFfi {
        return removeMembersDetailedSuspendImpl(this, `accountRef`, `groupIdHex`, `memberRefs`)
    }

    @Throws(MarmotKitException::class)
    override suspend fun `replaceEncryptedMediaBlobEndpoints`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String, `endpoints`: kotlin.collections.List<AppBlobEndpointFfi>): SendSummaryFfi {
        return replaceEncryptedMediaBlobEndpointsSuspendImpl(this, `accountRef`, `groupIdHex`, `endpoints`)
    }

    @Throws(MarmotKitException::class)
    override suspend fun `replyToMessage`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String, `targetMessageId`: kotlin.String, `text`: kotlin.String): SendSummaryFfi {
        return replyToMessageSuspendImpl(this, `accountRef`, `groupIdHex`, `targetMessageId`, `text`)
    }

    @Throws(MarmotKitException::class)
    override suspend fun `republishKeyPackage`(`accountRef`: kotlin.String): kotlin.ULong {
        return republishKeyPackageAccess(this, `accountRef`)
    }

    @Throws(MarmotKitException::class)
    override suspend fun `retryGroupConvergence`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String): SendSummaryFfi {
        return retryGroupConvergenceSuspendImpl(this, `accountRef`, `groupIdHex`)
    }

    @Throws(MarmotKitException::class)
    override suspend fun `retryHydrateQuarantinedGroup`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String): kotlin.Boolean {
        return retryHydrateQuarantinedGroupSuspendImpl(this, `accountRef`, `groupIdHex`)
    }

    @Throws(MarmotKitException::class)
    override suspend fun `secureDeleteExpired`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String): SecureDeleteExpiredResultFfi {
        return secureDeleteExpiredSuspendImpl(this, `accountRef`, `groupIdHex`)
    }

    @Throws(MarmotKitException::class)
    override suspend fun `selfDemoteAdmin`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String): SendSummaryFfi {
        return selfDemoteAdminSuspendImpl(this, `accountRef`, `groupIdHex`)
    }

    @Throws(MarmotKitException::class)
    override suspend fun `selfDemoteAdminDetailed`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String): GroupMutationResultFfi {
        return selfDemoteAdminDetailedSuspendImpl(this, `accountRef`, `groupIdHex`)
    }

    @Throws(MarmotKitException::class)
    override suspend fun `sendMediaAttachments`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String, `attachments`: kotlin.collections.List<MediaAttachmentReferenceFfi>, `caption`: kotlin.String): SendSummaryFfi {
        return sendMediaAttachmentsSuspendImpl(this, `accountRef`, `groupIdHex`, `attachments`, `caption`)
    }

    @Throws(MarmotKitException::class)
    override suspend fun `sendMediaReference`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String, `reference`: MediaAttachmentReferenceFfi, `caption`: kotlin.String): SendSummaryFfi {
        return sendMediaReferenceSuspendImpl(this, `accountRef`, `groupIdHex`, `reference`, `caption`)
    }

    @Throws(MarmotKitException::class)
    override suspend fun `sendText`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String, `text`: kotlin.String): SendSummaryFfi {
        return sendTextSuspendImpl(this, `accountRef`, `groupIdHex`, `text`)
    }

    @Throws(MarmotKitException::class)
    override suspend fun `setAccountInboxRelays`(`accountRef`: kotlin.String, `relays`: kotlin.collections.List<kotlin.String>, `bootstrapRelays`: kotlin.collections.List<kotlin.String>): AccountRelayListsFfi {
        return setAccountInboxRelaysSuspendImpl(this, `accountRef`, `relays`, `bootstrapRelays`)
    }

    @Throws(MarmotKitException::class)
    override suspend fun `setAccountNip65Relays`(`accountRef`: kotlin.String, `relays`: kotlin.collections.List<kotlin.String>, `bootstrapRelays`: kotlin.collections.List<kotlin.String>): AccountRelayListsFfi {
        return setAccountNip65RelaysSuspendImpl(this, `accountRef`, `relays`, `bootstrapRelays`)
    }

    @Throws(MarmotKitException::class)
    override suspend fun `setAuditLogSettings`(`settings`: AuditLogSettingsFfi): AuditLogSettingsFfi {
        return setAuditLogSettingsSuspendImpl(this, `settings`)
    }

    @Throws(MarmotKitException::class)
    override suspend fun `setGroupArchived`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String, `archived`: kotlin.Boolean): AppGroupRecordFfi {
        return setGroupArchivedSuspendImpl(this, `accountRef`, `groupIdHex`, `archived`)
    }

    @Throws(MarmotKitException::class)
    override suspend fun `setNativePushEnabled`(`accountRef`: kotlin.String, `enabled`: kotlin.Boolean): NotificationSettingsFfi {
        return setNativePushEnabledSuspendImpl(this, `accountRef`, `enabled`)
    }

    @Throws(MarmotKitException::class)
    override suspend fun `setRelayTelemetryRuntimeConfig`(`config`: RelayTelemetryRuntimeConfigFfi) {
        return setRelayTelemetryRuntimeConfigSuspendImpl(this, `config`)
    }

    @Throws(MarmotKitException::class)
    override suspend fun `setRelayTelemetrySettings`(`settings`: RelayTelemetrySettingsFfi): RelayTelemetrySettingsFfi {
        return setRelayTelemetrySettingsSuspendImpl(this, `settings`)
    }

    /**
     * Like relayHealth, shutdown declares no MarmotKitException for Java callers. The same rule
     * applies if that changes.
     */
    override suspend fun `shutdown`() {
        return shutdownSuspendImpl(this)
    }

    @Throws(MarmotKitException::class)
    override suspend fun `signInAccount`(`accountRef`: kotlin.String): AccountSummaryFfi? {
        return signInAccountSuspendImpl(this, `accountRef`)
    }

    @Throws(MarmotKitException::class)
    override suspend fun `signOut`(`accountRef`: kotlin.String, `deleteKeyPackages`: kotlin.Boolean): SignOutOutcomeFfi {
        return signOutSuspendImpl(this, `accountRef`, `deleteKeyPackages`)
    }

    @Throws(MarmotKitException::class)
    override suspend fun `signOutAndWipe`(`accountRef`: kotlin.String): WipeOutcomeFfi {
        return signOutAndWipeSuspendImpl(this, `accountRef`)
    }

    @Throws(MarmotKitException::class)
    override suspend fun `start`() {
        return startSuspendImpl(this)
    }

    @Throws(MarmotKitException::class)
    override suspend fun `startAgentTextStream`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String, `streamIdHex`: kotlin.String, `quicCandidates`: kotlin.collections.List<kotlin.String>): AgentStreamStartFfi {
        return startAgentTextStreamSuspendImpl(this, `accountRef`, `groupIdHex`, `streamIdHex`, `quicCandidates`)
    }

    @Throws(MarmotKitException::class)
    override suspend fun `subscribeChatList`(`accountRef`: kotlin.String, `includeArchived`: kotlin.Boolean): ChatListSubscription? {
        return subscribeChatListSuspendImpl(this, `accountRef`, `includeArchived`)
    }

    @Throws(MarmotKitException::class)
    override suspend fun `subscribeChats`(`accountRef`: kotlin.String, `includeArchived`: kotlin.Boolean): ChatsSubscription {
        return subscribeChatsSuspendImpl(this, `accountRef`, `includeArchived`)
    }

    @Throws(MarmotKitException::class)
    override suspend fun `subscribeGroupState`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String): GroupStateSubscription {
        return subscribeGroupStateSuspendImpl(this, `accountRef`, `groupIdHex`)
    }

    /**
     * limit is unsigned, so it ranges from 0 to 4294967295. A zero is forwarded without change.
     */
    @Throws(MarmotKitException::class)
    override suspend fun `subscribeMessages`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String, `limit`: kotlin.UInt): MessagesSubscription {
        return subscribeMessagesAccess(this, `accountRef`, `groupIdHex`, `limit`)
    }

    @Throws(MarmotKitException::class)
    override suspend fun `subscribeNotifications`(): NotificationsSubscription {
        return subscribeNotificationsSuspendImpl(this)
    }

    @Throws(MarmotKitException::class)
    override suspend fun `subscribeTimelineMessages`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String, `limit`: kotlin.UInt): TimelineMessagesSubscription {
        return subscribeTimelineMessagesAccess(this, `accountRef`, `groupIdHex`, `limit`)
    }

    @Throws(MarmotKitException::class)
    override suspend fun `unreactFromMessage`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String, `targetMessageId`: kotlin.String): SendSummaryFfi {
        return unreactFromMessageSuspendImpl(this, `accountRef`, `groupIdHex`, `targetMessageId`)
    }

    @Throws(MarmotKitException::class)
    override suspend fun `updateGroupAvatarUrl`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String, `url`: kotlin.String, `dim`: kotlin.String, `thumbhash`: kotlin.String): SendSummaryFfi {
        return updateGroupAvatarUrlSuspendImpl(this, `accountRef`, `groupIdHex`, `url`, `dim`, `thumbhash`)
    }

    @Throws(MarmotKitException::class)
    override suspend fun `updateGroupProfile`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String, `name`: kotlin.String, `description`: kotlin.String): SendSummaryFfi {
        return updateGroupProfileSuspendImpl(this, `accountRef`, `groupIdHex`, `name`, `description`)
    }

    @Throws(MarmotKitException::class)
    override suspend fun `updateMessageRetention`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String, `disappearingMessageSecs`: kotlin.Long): SendSummaryFfi {
        return updateMessageRetentionAccess(this, `accountRef`, `groupIdHex`, `disappearingMessageSecs`)
    }

    @Throws(MarmotKitException::class)
    override suspend fun `uploadMedia`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String, `request`: MediaUploadRequestFfi): MediaUploadResultFfi {
        return uploadMediaSuspendImpl(this, `accountRef`, `groupIdHex`, `request`)
    }

    @Throws(MarmotKitException::class)
    override suspend fun `upsertPushRegistration`(`accountRef`: kotlin.String, `platform`: PushPlatformFfi, `rawToken`: kotlin.String, `serverPubkeyHex`: kotlin.String, `relayHint`: kotlin.String): PushRegistrationFfi {
        // rawToken, serverPubkeyHex and relayHint are plain strings forwarded without parsing. Any
        // hex or format checks happen past this wrapper.
        return upsertPushRegistrationSuspendImpl(this, `accountRef`, `platform`, `rawToken`, `serverPubkeyHex`, `relayHint`)
    }

    @Throws(MarmotKitException::class)
    override suspend fun `watchAgentTextStream`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String, `streamIdHex`: kotlin.String, `serverCertDer`: kotlin.ByteArray, `insecureLocal`: kotlin.Boolean): AgentStreamSubscription {
        return watchAgentTextStreamSuspendImpl(this, `accountRef`, `groupIdHex`, `streamIdHex`, `serverCertDer`, `insecureLocal`)
    }

    /**
     * Empty, but it lets extension functions be declared on Marmot.Companion.
     */
    companion object

    // Frees the native Marmot object behind the pointer, if there is one.
    private class UniffiCleanAction(
        private val pointer: Pointer?
    ) : Runnable {
        /**
         * Each call to run() calls the native free on the same pointer again, because nothing here
         * records that it already ran. Whoever schedules this action must run it at most once per
         * native object.
         */
        override fun run() {
            // A null pointer makes run() a no-op, so an action built without a native object can
            // still be run. The free goes through uniffiRustCall, which gives the native call a
            // status to fill in, like every other native call.
            pointer?.let { ptr ->
                uniffiRustCall { status ->
                    UniffiLib.INSTANCE.uniffi_marmot_uniffi_fn_free_marmot(ptr, status)
                }
            }
        }
    }
}
