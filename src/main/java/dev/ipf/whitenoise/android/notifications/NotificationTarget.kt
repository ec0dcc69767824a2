package dev.ipf.whitenoise.android.notifications

import android.content.Intent
import android.os.Bundle

/**
 * The conversation a notification points at: the account it arrived for, the group, and the
 * message it announced (null for cards that name no message, such as invites).
 */
data class NotificationTarget(
    val accountRef: String,
    val groupIdHex: String,
    val messageIdHex: String?,
) {
    /** The target as extras, for intents and for the extras of the card it was posted under. */
    fun toBundle(): Bundle = Bundle().apply {
        putString(EXTRA_ACCOUNT_REF, accountRef)
        putString(EXTRA_GROUP_ID_HEX, groupIdHex)
        putString(EXTRA_MESSAGE_ID_HEX, messageIdHex)
    }

    companion object {
        /**
         * These key names are what fromBundle reads back, so renaming them stops it from reading
         * intents built with the old names.
         */
        private const val EXTRA_ACCOUNT_REF = "dev.ipf.whitenoise.android.notification.ACCOUNT_REF"
        private const val EXTRA_GROUP_ID_HEX = "dev.ipf.whitenoise.android.notification.GROUP_ID_HEX"
        private const val EXTRA_MESSAGE_ID_HEX = "dev.ipf.whitenoise.android.notification.MESSAGE_ID_HEX"

        /** Reads a target written by [toBundle]; null when the account or group is absent. */
        fun fromBundle(extras: Bundle?): NotificationTarget? {
            // Null extras, as from an intent without any, mean no notification target.
            if (extras == null) return null
            val accountRef = extras.getString(EXTRA_ACCOUNT_REF) ?: return null
            val groupIdHex = extras.getString(EXTRA_GROUP_ID_HEX) ?: return null
            // The message id is optional; a target without one is still valid, as for invite
            // cards.
            return NotificationTarget(accountRef, groupIdHex, extras.getString(EXTRA_MESSAGE_ID_HEX))
        }

        /**
         * The target a notification tap carries into MainActivity (its content intent), or null
         * when the intent did not come from a notification.
         */
        fun fromIntent(intent: Intent?): NotificationTarget? = fromBundle(intent?.extras)
    }
}
