// Stand-in for androidx.core.app.Person (part of Google's AndroidX core library, which is not on
// Maven Central): only the members the app calls, converted to android.app.Person on build.
package androidx.core.app

import androidx.core.graphics.drawable.IconCompat

/** Someone shown in a messaging notification. */
class Person private constructor(
    private val name: CharSequence?,
    private val key: String?,
    private val icon: IconCompat?,
) {
    internal fun toAndroidPerson(): android.app.Person =
        android.app.Person.Builder().setName(name).setKey(key).setIcon(icon?.toIcon()).build()

    class Builder {
        private var name: CharSequence? = null
        private var key: String? = null
        private var icon: IconCompat? = null

        fun setName(name: CharSequence?): Builder = apply { this.name = name }
        fun setKey(key: String?): Builder = apply { this.key = key }
        fun setIcon(icon: IconCompat?): Builder = apply { this.icon = icon }
        fun build(): Person = Person(name, key, icon)
    }

    internal companion object {
        /** The person stored in a built notification (its icon stays with the platform object). */
        fun fromAndroidPerson(person: android.app.Person): Person =
            Person(person.name, person.key, person.icon?.let { IconCompat.wrap(it) })
    }
}
