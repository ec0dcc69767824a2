package dev.ipf.whitenoise.android

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import dev.ipf.whitenoise.android.notifications.NotificationTarget
import dev.ipf.whitenoise.android.state.ThemeMode
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import dev.ipf.whitenoise.android.ui.WhiteNoiseApp

/**
 * The app's one activity: shows [WhiteNoiseApp] over the process-wide app state, and passes the
 * taps it is opened with (a notification's conversation, the app-update notification) on to the
 * UI until the UI reports them handled.
 */
class MainActivity : ComponentActivity() {
    /**
     * The state lives on the application, so a re-created activity sees the same instance.
     */
    private val appState: WhiteNoiseAppState
        get() = (application as WhiteNoiseApplication).appState

    // The conversation a notification tap asked for, until the shell has routed it.
    private var inboundNotificationTarget by mutableStateOf<NotificationTarget?>(null)

    // Non-zero while an app-update tap waits; each tap gets a new id so a repeat is seen again.
    private var inboundAppUpdateTap by mutableIntStateOf(0)
    /**
     * Only ever increases and is incremented before use, so the first id is 1 and 0 stays free to
     * mean "none".
     */
    private var appUpdateTapCount = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        // The window behind the first frame already has the chosen theme's background.
        setTheme(preComposeThemeRes(appState.themeMode))
        // setTheme has to come before super.onCreate for the window to be created with that theme.
        super.onCreate(savedInstanceState)
        // A re-created activity (rotation) has already routed the intent it was started with.
        if (savedInstanceState == null) handleIntent(intent)
        setContent {
            WhiteNoiseApp(
                appState = appState,
                inboundNotificationTarget = inboundNotificationTarget,
                onNotificationTargetHandled = { handled ->
                    // A newer tap that arrived meanwhile stays pending.
                    if (inboundNotificationTarget == handled) inboundNotificationTarget = null
                },
                inboundAppUpdateTap = inboundAppUpdateTap,
                onAppUpdateTapHandled = { tap ->
                    if (inboundAppUpdateTap == tap) inboundAppUpdateTap = 0
                },
            )
        }
    }

    // Notification taps reach the running activity here (single top).
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the launch intent, so later reads of intent see the newest one.
        setIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        // An app-update tap carries no conversation, so it returns before any target is parsed.
        if (intent?.action == ACTION_OPEN_APP_UPDATE) {
            appUpdateTapCount++
            inboundAppUpdateTap = appUpdateTapCount
            return
        }
        // An intent without a target, such as a plain launch, leaves a pending target in place.
        NotificationTarget.fromIntent(intent)?.let { inboundNotificationTarget = it }
    }

    companion object {
        /** The action of the intent the app-update notification opens this activity with. */
        const val ACTION_OPEN_APP_UPDATE = "dev.ipf.whitenoise.android.action.OPEN_APP_UPDATE"

        /** The window theme matching the Compose theme, so no wrong colour flashes before the first frame. */
        internal fun preComposeThemeRes(themeMode: ThemeMode): Int = when (themeMode) {
            ThemeMode.System -> R.style.Theme_WhiteNoise
            ThemeMode.Light -> R.style.Theme_WhiteNoise_Light
            ThemeMode.Dark -> R.style.Theme_WhiteNoise_Dark
            ThemeMode.Amoled -> R.style.Theme_WhiteNoise_Amoled
        }
    }
}
