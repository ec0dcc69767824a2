package dev.ipf.whitenoise.android.state

/**
 * The error's message for a log line, else its type name when it carries none.
 */
internal fun Throwable.readableMessage(): String =
    message?.takeIf { it.isNotBlank() } ?: javaClass.simpleName
