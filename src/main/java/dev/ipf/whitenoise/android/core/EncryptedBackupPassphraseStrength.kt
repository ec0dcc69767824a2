package dev.ipf.whitenoise.android.core

/// Coarse strength classes for encrypted backup passphrases.
enum class EncryptedBackupPassphraseStrength { TooShort, Weak, Fair, Strong }
