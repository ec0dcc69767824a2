package dev.ipf.whitenoise.android.core

/** Which leave flow a conversation offers the active account. */
enum class LeaveAction {
    /** The only admin of a group that still has other members must hand admin over first. */
    SoleAdminMustTransfer,

    /** The only member: leaving deletes the group locally. */
    SoleMemberDeletesGroup,

    /** A plain leave. */
    Standard,
}
