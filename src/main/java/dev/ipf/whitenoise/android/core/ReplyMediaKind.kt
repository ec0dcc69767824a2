package dev.ipf.whitenoise.android.core

/** What kind of media a message carries, for reply previews and chat-row labels. */
enum class ReplyMediaKind { Photo, Video, Voice, Document, None }
