/*
 * Onboarding states: Idle or one of three named actions.
 */
package dev.ipf.whitenoise.android.ui.onboarding

enum class OnboardingAction { Idle, Creating, Importing, AmberLogin }
