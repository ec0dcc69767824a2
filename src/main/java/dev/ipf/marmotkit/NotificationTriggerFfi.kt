package dev.ipf.marmotkit

/**
 * What a notification update is about. Crosses the FFI as ordinal + 1.
 *
 * The app maps exactly these two (NotificationChannelSpec.forUpdate has no else branch); their
 * native order is not known, the app's order is used.
 */
enum class NotificationTriggerFfi {
    /**
     * GROUP_INVITE crosses as 1 and NEW_MESSAGE as 2; reordering changes them.
     */
    GROUP_INVITE,
    NEW_MESSAGE;

    companion object
}
