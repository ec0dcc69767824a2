package dev.ipf.whitenoise.android.state

import android.content.Context
import androidx.annotation.StringRes

/**
 * Text handed to the app state for presentation: either plain text or a string resource with
 * format arguments, resolved against a context only when it is shown.
 */
sealed class AppText {
    data class Plain(val text: String) : AppText()

    /**
     * The args are passed in order as format arguments and must match the resource's placeholders,
     * or getString throws.
     */
    data class Resource(@StringRes val res: Int, val args: List<Any> = emptyList()) : AppText()

    /** Resolves the text for display. */
    fun resolve(context: Context): String =
        when (this) {
            is Plain -> text
            is Resource -> context.getString(res, *args.toTypedArray())
        }

    /** Stable identifiers shown as detail text where no localized reason exists. */
    object Identifiers {
        /**
         * Shown as is, untranslated.
         */
        const val WHITENOISE_BACKEND_BUSY = "WHITENOISE_BACKEND_BUSY"
    }
}
