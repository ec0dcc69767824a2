package dev.ipf.whitenoise.android.ui.settings

// A selectable UI language: its locale tag and the string resource of its label.
internal data class LanguageOption(val tag: String, val labelRes: Int)
