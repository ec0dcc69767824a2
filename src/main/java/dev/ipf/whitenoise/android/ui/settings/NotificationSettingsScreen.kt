/*
 * Renders notification settings: switches for local notifications, the background connection and
 * native push, plus a row that opens the system notification page for the app. The local and push
 * switches follow appState.notificationSettings and stay disabled while it is null; a refresh is
 * requested once on entry. Turning local notifications on without permission sets
 * enableWhenPermitted, and a lifecycle observer acts on that flag at the next resume. Each
 * switch's work runs in a coroutine from rememberCoroutineScope.
 */
package dev.ipf.whitenoise.android.ui.settings

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ListItem
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.notifications.PushServerConfig
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import dev.ipf.whitenoise.android.ui.common.SectionCard
import kotlinx.coroutines.launch

/** Whether the app may post notifications (always on before Android 13). */
private fun notificationPermissionGranted(context: Context): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

/** Opens the system's notification settings of this app. */
private fun openAppNotificationSettings(context: Context) {
    // The package extra targets this app's own page, and NEW_TASK lets a non-Activity Context
    // start it.
    context.startActivity(
        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
    )
}

/**
 * Local notifications, the background connection and native push. Turning local notifications
 * on without the notification permission sends the user to the system settings; when the app
 * resumes with the permission granted, the pending switch-on completes.
 */
@Composable
internal fun NotificationSettingsScreen(appState: WhiteNoiseAppState, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Plain remember, so a pending switch-on is forgotten if the activity is recreated while the
    // user is in system settings.
    var enableWhenPermitted by remember { mutableStateOf(false) }
    val settings = appState.notificationSettings
    // Computed once for this composition; a null config disables the push switch and selects the
    // unavailable subtitle.
    val pushAvailable = remember { PushServerConfig.fromBuildConfig() != null }

    LaunchedEffect(Unit) {
        // runCatching swallows any failure, leaving the switches to show whatever settings already
        // holds, or disabled while it is null.
        runCatching { appState.refreshLocalNotificationSettings() }
    }
    // Before Android 13 there is no permission to come back with, so nothing is observed.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so a new owner gets its own observer after the old effect is
    // disposed.
    DisposableEffect(lifecycleOwner) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            NoOpDisposable()
        } else {
            // The observer reads enableWhenPermitted when the event arrives, so it sees the latest
            // value; clearing the flag first stops a later resume from enabling twice.
            val observer = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME && enableWhenPermitted && notificationPermissionGranted(context)) {
                    enableWhenPermitted = false
                    scope.launch { enableLocalNotifications(appState) }
                }
            }
            lifecycleOwner.lifecycle.addObserver(observer)
            // Returned as the effect's result; DisposableEffect calls its dispose when the key
            // changes or the screen leaves composition.
            LifecycleObserverDisposable(lifecycleOwner, observer)
        }
    }

    SettingsDetailScaffold(R.string.notifications, onBack) { modifier ->
        Column(modifier.verticalScroll(rememberScrollState())) {
            SectionCard(title = stringResource(R.string.notifications)) {
                ListItem(
                    headlineContent = { Text(stringResource(R.string.local_notifications)) },
                    supportingContent = { Text(stringResource(R.string.local_notifications_subtitle)) },
                    trailingContent = {
                        Switch(
                            checked = settings?.localNotificationsEnabled == true,
                            enabled = settings != null,
                            onCheckedChange = { enabled ->
                                when {
                                    // Turning off needs no permission and goes straight to
                                    // updateLocalNotifications with false.
                                    !enabled -> scope.launch { updateLocalNotifications(appState, false) }
                                    // Checked at tap time; before Android 13 this branch is always
                                    // taken, because the helper then returns true.
                                    notificationPermissionGranted(context) ->
                                        scope.launch { enableLocalNotifications(appState) }
                                    else -> {
                                        // The switch stays off here, since checked follows
                                        // settings; nothing changes until the resume observer
                                        // calls enableLocalNotifications.
                                        enableWhenPermitted = true
                                        appState.present(R.string.toast_notification_permission_needed)
                                        openAppNotificationSettings(context)
                                    }
                                }
                            },
                        )
                    },
                )
                // Reads appState.backgroundConnectionEnabled directly and is never disabled,
                // unlike the two switches that depend on settings.
                ListItem(
                    headlineContent = { Text(stringResource(R.string.keep_connected)) },
                    supportingContent = { Text(stringResource(R.string.keep_connected_subtitle)) },
                    trailingContent = {
                        Switch(
                            checked = appState.backgroundConnectionEnabled,
                            onCheckedChange = { enabled ->
                                scope.launch {
                                    // On goes through enableBackgroundConnection and off through
                                    // updateBackgroundConnection with false, the same split the
                                    // push switch uses.
                                    if (enabled) enableBackgroundConnection(appState) else updateBackgroundConnection(appState, false)
                                }
                            },
                        )
                    },
                )
            }
            SectionCard(title = stringResource(R.string.push_delivery)) {
                ListItem(
                    headlineContent = { Text(stringResource(R.string.native_push)) },
                    supportingContent = {
                        Text(stringResource(if (pushAvailable) R.string.native_push_subtitle else R.string.native_push_unavailable_subtitle))
                    },
                    trailingContent = {
                        Switch(
                            checked = settings?.nativePushEnabled == true,
                            enabled = settings != null && pushAvailable,
                            onCheckedChange = { enabled ->
                                scope.launch {
                                    if (enabled) enableNativePush(appState) else updateNativePush(appState, false)
                                }
                            },
                        )
                    },
                )
            }
            // The whole row is clickable and opens the same system page as the permission path.
            ListItem(
                headlineContent = { Text(stringResource(R.string.customize_sound_vibration)) },
                supportingContent = { Text(stringResource(R.string.notification_categories_subtitle)) },
                modifier = Modifier.clickable { openAppNotificationSettings(context) },
            )
        }
    }
}
