/*
 * Lists the two choices for a group image: apply or remove.
 */
package dev.ipf.whitenoise.android.ui.group

internal enum class GroupImageAction {
    Apply,
    Remove,
}
