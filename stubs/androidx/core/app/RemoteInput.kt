// Stand-in for androidx.core.app.RemoteInput (part of Google's AndroidX core library, which is not
// on Maven Central): only the members the app calls, over android.app.RemoteInput.
package androidx.core.app

import android.content.Intent
import android.os.Bundle

/** A text field on a notification action (direct reply). */
class RemoteInput private constructor(private val resultKey: String, private val label: CharSequence?) {

    internal fun toPlatform(): android.app.RemoteInput =
        android.app.RemoteInput.Builder(resultKey).setLabel(label).build()

    class Builder(private val resultKey: String) {
        private var label: CharSequence? = null

        fun setLabel(label: CharSequence?): Builder = apply { this.label = label }
        fun build(): RemoteInput = RemoteInput(resultKey, label)
    }

    companion object {
        /** The texts typed into remote inputs, as the platform put them into the fired intent. */
        @JvmStatic
        fun getResultsFromIntent(intent: Intent): Bundle? = android.app.RemoteInput.getResultsFromIntent(intent)
    }
}
