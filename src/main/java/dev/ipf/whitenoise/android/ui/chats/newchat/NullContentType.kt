package dev.ipf.whitenoise.android.ui.chats.newchat

// Default per-item content type: none.
internal object NullContentType : (Any?) -> Nothing? {
    /**
     * Returning null for every item puts all items under one shared content type.
     */
    override fun invoke(value: Any?): Nothing? = null
}
