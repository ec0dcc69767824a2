// Stand-in for com.google.firebase.messaging.FirebaseMessagingService and RemoteMessage (Google's
// Firebase Cloud Messaging client, which is not on Maven Central): only the members the app calls.
// A push arrives by calling onMessageReceived on the service.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

/** A push message and its data payload. */
class RemoteMessage(val data: Map<String, String>)

open class FirebaseMessagingService : Service() {
    open fun onMessageReceived(message: RemoteMessage) {}

    open fun onNewToken(token: String) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
