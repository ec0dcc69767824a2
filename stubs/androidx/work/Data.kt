// Stand-in for androidx.work.Data (part of Google's AndroidX WorkManager library, which is not on
// Maven Central): only the members the app calls.
package androidx.work

/** The small key-value input of a piece of work. */
class Data private constructor(private val values: Map<String, Any?>) {

    fun getString(key: String): String? = values[key] as? String

    fun getInt(key: String, defaultValue: Int): Int = values[key] as? Int ?: defaultValue

    class Builder {
        private val values = LinkedHashMap<String, Any?>()

        fun putString(key: String, value: String?): Builder = apply { values[key] = value }
        fun putInt(key: String, value: Int): Builder = apply { values[key] = value }
        /**
         * No 10 KB size check, unlike WorkManager's build.
         */
        fun build(): Data = Data(LinkedHashMap(values))
    }

    internal companion object {
        val EMPTY = Builder().build()
    }
}
