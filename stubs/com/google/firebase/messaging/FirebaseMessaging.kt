// Stand-in for com.google.firebase.messaging.FirebaseMessaging (Google's Firebase Cloud Messaging
// client, which is not on Maven Central): only the members the app calls. There is no push service
// to register with here, so the registration token is made on this device: 32 random bytes in
// URL-safe base64, kept for the life of the process.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.security.SecureRandom
import java.util.Base64

class FirebaseMessaging private constructor() {
    private val deviceToken: String by lazy {
        val bytes = ByteArray(32).also(SecureRandom()::nextBytes)
        Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    /** This device's registration token. */
    val token: Task<String>
        get() = TaskCompletionSource<String>().apply { setResult(deviceToken) }.task

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
