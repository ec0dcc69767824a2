package dev.ipf.marmotkit

/**
 * Whether a group is a direct message or a regular group.
 *
 * Only DM is named (by the app); GROUP is the one other kind the name implies.
 */
enum class AppGroupTypeFfi {
    /**
     * Declaration order fixes each ordinal, so reordering changes any ordinal-based encoding.
     */
    GROUP,
    DM;

    companion object
}
