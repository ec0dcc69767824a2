package dev.ipf.whitenoise.android.state

/**
 * The result of the last app-update check. [latestVersion] is null until a check succeeded;
 * [downloadUrl] is where the update is installed from.
 */
data class AppUpdateInfo(
    val latestVersion: String? = null,
    val downloadUrl: String? = null,
    val updateAvailable: Boolean = false,
)
