package dev.ipf.whitenoise.android.notifications

import java.util.concurrent.ConcurrentHashMap

/** What is being done to a conversation card while its lock is held. */
enum class ConversationCardOp {
    /** Posting a message into the card (read history, rebuild, notify). */
    SHOW_NOTIFY,

    /** Adding the user's direct reply to the card. */
    DIRECT_REPLY,

    /** Removing the card. */
    CANCEL,
}

/** Points inside a card operation where a test may hold the operation. */
enum class ConversationCardBarrier {
    /** After the card's existing state was read. */
    AFTER_READ,

    /** Right before the card is written. */
    BEFORE_WRITE,
}

/**
 * Serializes every read-rebuild-write of one conversation card (one tag and id), so two posts,
 * or a post and a reply update, never overwrite each other's history.
 */
object ConversationCardPostSynchronizer {
    private val locks = ConcurrentHashMap<String, Any>()

    /**
     * Hook a test installs to pause an operation at a barrier; null in the app, where
     * [awaitTestBarrier] does nothing.
     */
    @Volatile
    internal var testBarrier: ((ConversationCardOp, ConversationCardBarrier, String, Int) -> Unit)? = null

    /** Runs [block] holding the lock of the card [tag]/[id]; [phase] names the operation. */
    fun <T> forNotification(
        phase: ConversationCardOp,
        tag: String,
        id: Int,
        block: () -> T,
    ): T {
        val lock = locks.getOrPut("$tag#$id") { Any() }
        return synchronized(lock) { block() }
    }

    /** Lets an installed test hook hold [op] at [barrier] for the card [tag]/[id]. */
    fun awaitTestBarrier(
        op: ConversationCardOp,
        barrier: ConversationCardBarrier,
        tag: String,
        id: Int,
    ) {
        testBarrier?.invoke(op, barrier, tag, id)
    }
}
