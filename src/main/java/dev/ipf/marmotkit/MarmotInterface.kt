/*
 * Declares the contract between an app and a messaging core that manages accounts, group chats,
 * messages, media, relays, notifications, audit logs and relay telemetry. Most group and message
 * calls take an accountRef string and a hex group id. The caller identifies the account first,
 * then the group within it. Calls that can wait on work are suspend functions, while quick reads
 * such as chatList, messages and npub are ordinary calls. Live views come back as subscription
 * objects from the subscribe methods, alongside one-shot snapshot queries that return Ffi-suffixed
 * record types.
 */
package dev.ipf.marmotkit

public interface MarmotInterface {
    /**
     * Accepting returns the joined group's AppGroupRecordFfi, while declineGroupInvite returns a
     * separate result type, so the accept and decline paths must handle different result shapes.
     */
    public suspend fun `acceptGroupInvite`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String): AppGroupRecordFfi
    /**
     * Takes a general reference and returns a hex id. Use it before calling displayName, npub,
     * userProfile or refreshProfile, because those take accountIdHex rather than accountRef.
     */
    public fun `accountIdHex`(`reference`: kotlin.String): kotlin.String
    public fun `accountInboxRelays`(`accountRef`: kotlin.String): List<kotlin.String>
    /**
     * Unlike the plain relay getters, this suspends and takes bootstrapRelays, the same extra
     * relay list that login, createIdentity and the relay setters accept.
     */
    public suspend fun `accountKeyPackages`(`accountRef`: kotlin.String, `bootstrapRelays`: List<kotlin.String>): List<AccountKeyPackageFfi>
    public fun `accountNip65Relays`(`accountRef`: kotlin.String): List<kotlin.String>
    /**
     * Returns both relay lists in one record. setAccountInboxRelays and setAccountNip65Relays
     * return this same type, so a caller can refresh its view from the setter result.
     */
    public fun `accountRelayLists`(`accountRef`: kotlin.String): AccountRelayListsFfi
    public fun `accountUnreadSummary`(): List<AccountUnreadFfi>
    public fun `auditLogFiles`(): List<AuditLogFileFfi>
    public fun `auditLogSettings`(): AuditLogSettingsFfi
    /**
     * Takes no account and returns nothing, so any outcome can only be seen through later queries
     * or subscriptions.
     */
    public suspend fun `catchUpAccounts`()
    /**
     * The includeArchived flag matches the one on subscribeChatList and subscribeChats, so a
     * snapshot and a live view can be kept consistent by passing the same value.
     */
    public fun `chatList`(`accountRef`: kotlin.String, `includeArchived`: kotlin.Boolean): List<ChatListRowFfi>
    public suspend fun `clearPushRegistration`(`accountRef`: kotlin.String)
    /**
     * maxWaitMs is unsigned, so a negative wait cannot be expressed. The source tells the core
     * what woke the app.
     */
    public suspend fun `collectNotificationsAfterWake`(`maxWaitMs`: kotlin.UInt, `source`: NotificationWakeSourceFfi): BackgroundNotificationCollectionFfi
    public suspend fun `createGroup`(`accountRef`: kotlin.String, `name`: kotlin.String, `memberRefs`: List<kotlin.String>, `description`: kotlin.String?): kotlin.String
    public suspend fun `createIdentity`(`defaultRelays`: List<kotlin.String>, `bootstrapRelays`: List<kotlin.String>): AccountSummaryFfi
    /**
     * Pairs with acceptGroupInvite and takes the same account and group arguments.
     */
    public suspend fun `declineGroupInvite`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String): GroupInviteDeclineResultFfi
    public suspend fun `deleteAccountKeyPackage`(`accountRef`: kotlin.String, `eventIdHex`: kotlin.String, `relays`: List<kotlin.String>): kotlin.ULong
    public suspend fun `deleteAuditLogFile`(`path`: kotlin.String): AuditLogDeleteResultFfi
    public suspend fun `deleteGroupLocal`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String): kotlin.Boolean
    public suspend fun `deleteMessage`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String, `targetMessageId`: kotlin.String): SendSummaryFfi
    /**
     * The plain mutation methods return SendSummaryFfi. Each has a Detailed twin returning
     * GroupMutationResultFfi, so callers pick the variant by the result shape they need.
     */
    public suspend fun `demoteAdmin`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String, `memberRef`: kotlin.String): SendSummaryFfi
    public suspend fun `demoteAdminDetailed`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String, `memberRef`: kotlin.String): GroupMutationResultFfi
    /**
     * Nullable result: callers must handle an account with no known name.
     */
    public fun `displayName`(`accountIdHex`: kotlin.String): kotlin.String?
    public suspend fun `downloadGroupBlossomImage`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String): kotlin.ByteArray
    public suspend fun `downloadMedia`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String, `reference`: MediaAttachmentReferenceFfi): MediaDownloadResultFfi
    public suspend fun `editMessage`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String, `targetMessageId`: kotlin.String, `content`: kotlin.String): SendSummaryFfi
    public fun `exportEncryptedSecretKey`(`accountRef`: kotlin.String, `passphrase`: kotlin.String): kotlin.String
    public suspend fun `groupDetails`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String): GroupDetailsFfi
    public suspend fun `groupManagementState`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String): GroupManagementStateFfi
    public suspend fun `groupMembers`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String): List<AppGroupMemberRecordFfi>
    public suspend fun `groupMlsState`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String): AppGroupMlsStateFfi
    public suspend fun `groupPushDebugInfo`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String): GroupPushDebugInfoFfi
    /**
     * Non-suspending and returns the updated chat row, like markTimelineMessageRead, so a list can
     * replace that row directly without re-querying.
     */
    public fun `initializeChatReadState`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String): ChatListRowFfi
    public suspend fun `inviteMembers`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String, `memberRefs`: List<kotlin.String>): SendSummaryFfi
    public suspend fun `inviteMembersDetailed`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String, `memberRefs`: List<kotlin.String>): GroupMutationResultFfi
    public fun `isStopping`(): kotlin.Boolean
    public suspend fun `leaveGroup`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String): SendSummaryFfi
    public fun `listAccounts`(): List<AccountSummaryFfi>
    /**
     * A null limit is allowed by the type, the same as in messages and the message subscriptions.
     */
    public fun `listMedia`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String, `limit`: kotlin.UInt?): List<MediaRecordFfi>
    public suspend fun `login`(`identity`: kotlin.String, `defaultRelays`: List<kotlin.String>, `bootstrapRelays`: List<kotlin.String>): AccountSummaryFfi
    /**
     * Takes a public key and a signer object instead of an identity string. registerExternalSigner
     * later attaches a signer to an already known account.
     */
    public suspend fun `loginExternalSigner`(`publicKey`: kotlin.String, `signer`: ExternalAccountSignerFfi, `defaultRelays`: List<kotlin.String>, `bootstrapRelays`: List<kotlin.String>): AccountSummaryFfi
    public fun `markTimelineMessageRead`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String, `messageIdHex`: kotlin.String): ChatListRowFfi
    /**
     * groupIdHex is nullable here, unlike almost every other group call, so this query is not
     * bound to one group.
     */
    public fun `messages`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String?, `limit`: kotlin.UInt?): List<AppMessageRecordFfi>
    /**
     * Parses a free-form member reference into a structured MemberRefFfi. This is the same kind of
     * string that createGroup, inviteMembers and removeMembers accept in memberRefs.
     */
    public fun `normalizeMemberRef`(`memberRef`: kotlin.String): MemberRefFfi
    public fun `notificationSettings`(`accountRef`: kotlin.String): NotificationSettingsFfi
    public fun `npub`(`accountIdHex`: kotlin.String): kotlin.String
    public fun `parseMarkdown`(`text`: kotlin.String): MarkdownDocumentFfi
    public suspend fun `postAuditLogFile`(`path`: kotlin.String, `endpoint`: kotlin.String): AuditLogUploadResultFfi
    public suspend fun `postAuditLogTrackerUpdate`(): AuditLogTrackerUpdateResultFfi
    public suspend fun `promoteAdmin`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String, `memberRef`: kotlin.String): SendSummaryFfi
    public suspend fun `promoteAdminDetailed`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String, `memberRef`: kotlin.String): GroupMutationResultFfi
    public suspend fun `publishNewKeyPackage`(`accountRef`: kotlin.String): kotlin.ULong
    /**
     * Suspends and takes both default and bootstrap relay lists, the same pair that login and
     * createIdentity accept.
     */
    public suspend fun `publishRelayLists`(`accountRef`: kotlin.String, `defaultRelays`: List<kotlin.String>, `bootstrapRelays`: List<kotlin.String>)
    public suspend fun `publishUserProfile`(`accountRef`: kotlin.String, `profile`: UserProfileMetadataFfi, `defaultRelays`: List<kotlin.String>, `bootstrapRelays`: List<kotlin.String>): UserProfileMetadataFfi
    /**
     * Nullable, so "no registration" is a normal result. upsertPushRegistration always returns a
     * non-null record, and clearPushRegistration removes it.
     */
    public fun `pushRegistration`(`accountRef`: kotlin.String): PushRegistrationFfi?
    public suspend fun `quarantinedGroups`(`accountRef`: kotlin.String): List<AppQuarantinedGroupFfi>
    public suspend fun `reactToMessage`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String, `targetMessageId`: kotlin.String, `emoji`: kotlin.String): SendSummaryFfi
    public suspend fun `refreshProfile`(`accountIdHex`: kotlin.String, `relays`: List<kotlin.String>)
    public suspend fun `registerExternalSigner`(`accountRef`: kotlin.String, `signer`: ExternalAccountSignerFfi)
    public suspend fun `relayHealth`(): RelayHealthFfi
    public fun `relayTelemetrySettings`(): RelayTelemetrySettingsFfi
    /**
     * This is one of three ways to drop an account. signOut can also delete key packages, and
     * signOutAndWipe returns a wipe outcome. These three methods return different types, so
     * callers must not treat them as interchangeable.
     */
    public suspend fun `removeAccount`(`accountRef`: kotlin.String)
    public suspend fun `removeMembers`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String, `memberRefs`: List<kotlin.String>): SendSummaryFfi
    public suspend fun `removeMembersDetailed`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String, `memberRefs`: List<kotlin.String>): GroupMutationResultFfi
    public suspend fun `replaceEncryptedMediaBlobEndpoints`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String, `endpoints`: List<AppBlobEndpointFfi>): SendSummaryFfi
    public suspend fun `replyToMessage`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String, `targetMessageId`: kotlin.String, `text`: kotlin.String): SendSummaryFfi
    public suspend fun `republishKeyPackage`(`accountRef`: kotlin.String): kotlin.ULong
    /**
     * Returns the same SendSummaryFfi as a send, while retryHydrateQuarantinedGroup below reports
     * only a Boolean.
     */
    public suspend fun `retryGroupConvergence`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String): SendSummaryFfi
    public suspend fun `retryHydrateQuarantinedGroup`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String): kotlin.Boolean
    /**
     * revealNsec returns the secret as a String, so the same caveat about immutable Strings
     * holding secret material applies.
     */
    public fun `revealNsec`(`accountRef`: kotlin.String): kotlin.String
    /**
     * Pairs with updateMessageRetention, which sets the retention window in seconds per group.
     */
    public suspend fun `secureDeleteExpired`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String): SecureDeleteExpiredResultFfi
    public suspend fun `selfDemoteAdmin`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String): SendSummaryFfi
    public suspend fun `selfDemoteAdminDetailed`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String): GroupMutationResultFfi
    /**
     * Takes a list of attachments with one optional caption. sendMediaReference sends a single
     * reference.
     */
    public suspend fun `sendMediaAttachments`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String, `attachments`: List<MediaAttachmentReferenceFfi>, `caption`: kotlin.String?): SendSummaryFfi
    public suspend fun `sendMediaReference`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String, `reference`: MediaAttachmentReferenceFfi, `caption`: kotlin.String?): SendSummaryFfi
    public suspend fun `sendText`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String, `text`: kotlin.String): SendSummaryFfi
    public suspend fun `setAccountInboxRelays`(`accountRef`: kotlin.String, `relays`: List<kotlin.String>, `bootstrapRelays`: List<kotlin.String>): AccountRelayListsFfi
    public suspend fun `setAccountNip65Relays`(`accountRef`: kotlin.String, `relays`: List<kotlin.String>, `bootstrapRelays`: List<kotlin.String>): AccountRelayListsFfi
    public suspend fun `setAuditLogSettings`(`settings`: AuditLogSettingsFfi): AuditLogSettingsFfi
    /**
     * Unlike setAuditLogSettings, this setter does not suspend. It returns the config as stored,
     * so callers should use the returned value rather than their input.
     */
    public fun `setAuditLogTrackerConfig`(`config`: AuditLogTrackerConfigFfi): AuditLogTrackerConfigFfi
    public suspend fun `setGroupArchived`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String, `archived`: kotlin.Boolean): AppGroupRecordFfi
    public fun `setLocalNotificationsEnabled`(`accountRef`: kotlin.String, `enabled`: kotlin.Boolean): NotificationSettingsFfi
    public suspend fun `setNativePushEnabled`(`accountRef`: kotlin.String, `enabled`: kotlin.Boolean): NotificationSettingsFfi
    public suspend fun `setRelayTelemetryRuntimeConfig`(`config`: RelayTelemetryRuntimeConfigFfi)
    public suspend fun `setRelayTelemetrySettings`(`settings`: RelayTelemetrySettingsFfi): RelayTelemetrySettingsFfi
    /**
     * start and shutdown are the suspending lifecycle calls. isStopping is a non-suspending check
     * that can be polled without a coroutine.
     */
    public suspend fun `shutdown`()
    public suspend fun `signInAccount`(`accountRef`: kotlin.String): AccountSummaryFfi
    public suspend fun `signOut`(`accountRef`: kotlin.String, `deleteKeyPackages`: kotlin.Boolean): SignOutOutcomeFfi
    public suspend fun `signOutAndWipe`(`accountRef`: kotlin.String): WipeOutcomeFfi
    public suspend fun `start`()
    /**
     * streamIdHex is nullable, and quicCandidates lists the addresses offered to the stream.
     * watchAgentTextStream takes the matching account, group and stream arguments to follow the
     * stream.
     */
    public suspend fun `startAgentTextStream`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String, `streamIdHex`: kotlin.String?, `quicCandidates`: List<kotlin.String>): AgentStreamStartFfi
    public suspend fun `subscribeChatList`(`accountRef`: kotlin.String, `includeArchived`: kotlin.Boolean): ChatListSubscription
    public suspend fun `subscribeChats`(`accountRef`: kotlin.String, `includeArchived`: kotlin.Boolean): ChatsSubscription
    /**
     * The only subscribe method that does not suspend, and it takes no account, so it is not bound
     * to one account.
     */
    public fun `subscribeEvents`(): EventsSubscription
    public suspend fun `subscribeGroupState`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String): GroupStateSubscription
    public suspend fun `subscribeMessages`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String?, `limit`: kotlin.UInt?): MessagesSubscription
    public suspend fun `subscribeNotifications`(): NotificationsSubscription
    public suspend fun `subscribeTimelineMessages`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String?, `limit`: kotlin.UInt?): TimelineMessagesSubscription
    public fun `telemetryInstallId`(): kotlin.String
    /**
     * Takes a query object and returns a page, instead of the simple limit that messages uses.
     */
    public fun `timelineMessages`(`accountRef`: kotlin.String, `query`: TimelineMessageQueryFfi): TimelinePageFfi
    public suspend fun `unreactFromMessage`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String, `targetMessageId`: kotlin.String): SendSummaryFfi
    /**
     * All three avatar fields are nullable, so each can be omitted independently in one call.
     */
    public suspend fun `updateGroupAvatarUrl`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String, `url`: kotlin.String?, `dim`: kotlin.String?, `thumbhash`: kotlin.String?): SendSummaryFfi
    public suspend fun `updateGroupProfile`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String, `name`: kotlin.String?, `description`: kotlin.String?): SendSummaryFfi
    /**
     * Retention is given in whole seconds as an unsigned 64-bit value, so negative durations
     * cannot be passed.
     */
    public suspend fun `updateMessageRetention`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String, `disappearingMessageSecs`: kotlin.ULong): SendSummaryFfi
    public suspend fun `uploadMedia`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String, `request`: MediaUploadRequestFfi): MediaUploadResultFfi
    public suspend fun `upsertPushRegistration`(`accountRef`: kotlin.String, `platform`: PushPlatformFfi, `rawToken`: kotlin.String, `serverPubkeyHex`: kotlin.String, `relayHint`: kotlin.String?): PushRegistrationFfi
    public fun `userProfile`(`accountIdHex`: kotlin.String): UserProfileMetadataFfi?
    public suspend fun `watchAgentTextStream`(`accountRef`: kotlin.String, `groupIdHex`: kotlin.String, `streamIdHex`: kotlin.String?, `serverCertDer`: kotlin.ByteArray?, `insecureLocal`: kotlin.Boolean): AgentStreamSubscription

    /**
     * An empty companion object lets other code declare extension members callable as
     * MarmotInterface.name without an instance.
     */
    public companion object
}
