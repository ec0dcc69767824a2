/*
 * Pure decision helpers for the conversation composer that pick which gate to show from invite and
 * membership flags, and decide how focus is handled when the screen resumes.
 */
@file:JvmName("ComposerGateKt")

package dev.ipf.whitenoise.android.ui.conversation.composer

fun conversationComposerGate(
    pendingInvite: Boolean,
    membersVerified: Boolean,
    isSelfMember: Boolean,
    seededSelfMember: Boolean,
    seededMembershipKnown: Boolean,
    assumeMemberUntilVerified: Boolean,
): ComposerGate =
    when {
        // The order matters: a pending invite outranks every membership flag, and confirmed
        // self-membership is checked before verified non-membership yields NOTICE.
        pendingInvite -> ComposerGate.INVITE
        isSelfMember -> ComposerGate.COMPOSER
        membersVerified -> ComposerGate.NOTICE
        seededMembershipKnown && seededSelfMember -> ComposerGate.COMPOSER
        assumeMemberUntilVerified -> ComposerGate.COMPOSER
        else -> ComposerGate.PENDING
    }

fun shouldRestoreComposerFocusOnResume(
    wasComposerFocusedOnPause: Boolean,
    hasActiveEditOrReplySession: Boolean = false,
): Boolean = wasComposerFocusedOnPause || hasActiveEditOrReplySession

fun shouldClearFocusOnResume(
    restoringComposerFocus: Boolean,
    searchOpen: Boolean,
): Boolean = !restoringComposerFocus && !searchOpen
