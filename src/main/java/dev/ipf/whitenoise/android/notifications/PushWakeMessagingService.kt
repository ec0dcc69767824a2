package dev.ipf.whitenoise.android.notifications

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import dev.ipf.whitenoise.android.WhiteNoiseApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Receives native pushes. A push only wakes the app: the notification runtime is brought up and
 * the listener posts whatever arrived meanwhile. A new device token is registered again for the
 * active account. Declared in the manifest for the MESSAGING_EVENT action (not exported).
 */
class PushWakeMessagingService : FirebaseMessagingService() {
    /**
     * The message content is not read; every push triggers the same catch-up.
     */
    override fun onMessageReceived(message: RemoteMessage) {
        // The app state is read on the calling thread; only the catch-up is launched.
        val appState = (applicationContext as WhiteNoiseApplication).appState
        scope.launch { appState.drainPendingPushWakeCatchUp() }
    }

    override fun onNewToken(token: String) {
        val appState = (applicationContext as WhiteNoiseApplication).appState
        // Launched rather than awaited, so onNewToken returns at once while registration runs on
        // the shared scope.
        scope.launch { appState.syncNativePushRegistrationIfEnabled() }
    }

    private companion object {
        // Outlives the service, so the catch-up goes on after the push was handed over; the main
        // thread, like the app state's own work, since both write its observable state.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    }
}
