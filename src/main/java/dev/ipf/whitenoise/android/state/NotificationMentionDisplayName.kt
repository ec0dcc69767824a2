/*
 * Resolves an account's display name for mentions, giving null whenever the lookup throws.
 */
package dev.ipf.whitenoise.android.state

internal suspend fun WhiteNoiseAppState.notificationMentionDisplayName(accountIdHex: String): String? =
    runCatching { marmot().displayName(accountIdHex) }.getOrNull()
