/*
 * Binds the generic FfiConverterOptional and FfiConverterSequence to each record or enum
 * converter, one object per element type. Code passing a nullable record or a list of records can
 * therefore reuse one stateless instance. The inner converter decides every byte after the tag or
 * count; these objects add nothing of their own.
 */
package dev.ipf.marmotkit

// Optional and Sequence converters over record/enum types; the encodings are those of
// FfiConverterOptional and FfiConverterSequence.

public object FfiConverterOptionalTypeAppGroupRecordFfi :
    FfiConverterOptional<AppGroupRecordFfi>(FfiConverterTypeAppGroupRecordFfi)

/**
 * An absent avatar is the single byte 0; a present one is byte 1 followed by
 * FfiConverterTypeChatListAvatarFfi's encoding.
 */
public object FfiConverterOptionalTypeChatListAvatarFfi :
    FfiConverterOptional<ChatListAvatarFfi>(FfiConverterTypeChatListAvatarFfi)

public object FfiConverterOptionalTypeChatListMessagePreviewFfi :
    FfiConverterOptional<ChatListMessagePreviewFfi>(FfiConverterTypeChatListMessagePreviewFfi)

public object FfiConverterOptionalTypeChatListRowFfi :
    FfiConverterOptional<ChatListRowFfi>(FfiConverterTypeChatListRowFfi)

public object FfiConverterOptionalTypeChatListSubscriptionUpdateFfi :
    FfiConverterOptional<ChatListSubscriptionUpdateFfi>(FfiConverterTypeChatListSubscriptionUpdateFfi)

public object FfiConverterOptionalTypeGroupSystemEventFfi :
    FfiConverterOptional<GroupSystemEventFfi>(FfiConverterTypeGroupSystemEventFfi)

public object FfiConverterOptionalTypeMarmotEventFfi :
    FfiConverterOptional<MarmotEventFfi>(FfiConverterTypeMarmotEventFfi)

public object FfiConverterOptionalTypeMessageUpdateFfi :
    FfiConverterOptional<MessageUpdateFfi>(FfiConverterTypeMessageUpdateFfi)

public object FfiConverterOptionalTypePushRegistrationFfi :
    FfiConverterOptional<PushRegistrationFfi>(FfiConverterTypePushRegistrationFfi)

public object FfiConverterOptionalTypeRelayTelemetryResourceFfi :
    FfiConverterOptional<RelayTelemetryResourceFfi>(FfiConverterTypeRelayTelemetryResourceFfi)

public object FfiConverterOptionalTypeSendSummaryFfi :
    FfiConverterOptional<SendSummaryFfi>(FfiConverterTypeSendSummaryFfi)

/**
 * A tag of 0 yields null without calling the inner converter, so no TimelinePageFfi bytes follow
 * it.
 */
public object FfiConverterOptionalTypeTimelinePageFfi :
    FfiConverterOptional<TimelinePageFfi>(FfiConverterTypeTimelinePageFfi)

public object FfiConverterOptionalTypeTimelineReplyPreviewFfi :
    FfiConverterOptional<TimelineReplyPreviewFfi>(FfiConverterTypeTimelineReplyPreviewFfi)

public object FfiConverterOptionalTypeTimelineSubscriptionUpdateFfi :
    FfiConverterOptional<TimelineSubscriptionUpdateFfi>(FfiConverterTypeTimelineSubscriptionUpdateFfi)

public object FfiConverterOptionalTypeUserProfileMetadataFfi :
    FfiConverterOptional<UserProfileMetadataFfi>(FfiConverterTypeUserProfileMetadataFfi)

/**
 * An empty list is a count of 0 with no items, 4 bytes in all.
 */
public object FfiConverterSequenceTypeMediaAttachmentReferenceFfi :
    FfiConverterSequence<MediaAttachmentReferenceFfi>(FfiConverterTypeMediaAttachmentReferenceFfi)

public object FfiConverterSequenceTypeMediaLocatorFfi :
    FfiConverterSequence<MediaLocatorFfi>(FfiConverterTypeMediaLocatorFfi)

public object FfiConverterSequenceTypeMediaRecordFfi :
    FfiConverterSequence<MediaRecordFfi>(FfiConverterTypeMediaRecordFfi)

public object FfiConverterSequenceTypeMediaUploadAttachmentRequestFfi :
    FfiConverterSequence<MediaUploadAttachmentRequestFfi>(FfiConverterTypeMediaUploadAttachmentRequestFfi)

/**
 * A list of three results is the count 3 followed by three results, each sized by the inner
 * converter, so the total is 4 plus their sum.
 */
public object FfiConverterSequenceTypeMediaUploadAttachmentResultFfi :
    FfiConverterSequence<MediaUploadAttachmentResultFfi>(FfiConverterTypeMediaUploadAttachmentResultFfi)
