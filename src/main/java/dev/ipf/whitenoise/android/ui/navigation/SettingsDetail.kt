/*
 * Names each settings screen that navigation can open as a detail.
 */
package dev.ipf.whitenoise.android.ui.navigation

enum class SettingsDetail { Appearance, ChatBubbleColors, FontSize, Data, Profile, Identity, Relays, KeyPackages, Notifications, SecurityPrivacy, Donate }
