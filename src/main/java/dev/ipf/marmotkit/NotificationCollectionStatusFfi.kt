package dev.ipf.marmotkit

/**
 * How a background notification collection ended. Crosses the FFI as ordinal + 1.
 *
 * The entries are not named in the app; these are the fewest outcomes the collection implies: it
 * finished, it hit its maxWaitMs limit, or it failed (error set).
 */
enum class NotificationCollectionStatusFfi {
    /**
     * The wire values are COMPLETED 1, TIMED_OUT 2 and FAILED 3; reordering changes them.
     */
    COMPLETED,
    TIMED_OUT,
    FAILED;

    companion object
}
