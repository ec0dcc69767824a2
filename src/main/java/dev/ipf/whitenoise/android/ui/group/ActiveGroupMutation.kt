package dev.ipf.whitenoise.android.ui.group

/** A group mutation in progress, with the member it applies to, if any. */
internal data class ActiveGroupMutation(
    val action: GroupMutationAction,
    val target: String? = null,
)
